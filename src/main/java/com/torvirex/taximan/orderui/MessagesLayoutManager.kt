package com.torvirex.taximan.orderui

import androidx.recyclerview.widget.LinearLayoutManager
import com.torvirex.taximan.Application

/**
 * One message under the other, in the order of the data set.
 */
class MessagesLayoutManager : LinearLayoutManager(Application.getInstance())
