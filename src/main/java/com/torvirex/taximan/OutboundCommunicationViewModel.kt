/*
 * An empty view model type with no state or logic of its own.
 */
package com.torvirex.taximan

import androidx.lifecycle.ViewModel

class OutboundCommunicationViewModel : ViewModel()
