package com.torvirex.taximan.orderui

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData

/**
 * Holds the activity-scoped choice made on OrderInitialTimerFragmentPlot, and the timer value its
 * No button shows.
 */
class OrderInitialFragmentPlot : Fragment() {
    class ViewModel : androidx.lifecycle.ViewModel() {
        enum class State { INTERESTED, NOT_INTERESTED }

        val transientState = MutableLiveData<State>()
        val timerTickValue2 = MutableLiveData<Long?>()
    }
}
