/*
 * Derives the record button state from two live values: the recording flag and the name of the
 * last saved recording. Each source updates recState whenever it changes; recording always yields
 * STOP, otherwise a name whose file exists yields PLAY, and anything else yields RECORD.
 */
package com.torvirex.taximan

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File

class RecordingViewModel : ViewModel() {
    val recording = MutableLiveData<Boolean>()
    val previousRecording = MutableLiveData<String?>()
    enum class RecStates { RECORD, PAUSE, STOP, PLAY }
    val recState = MediatorLiveData<RecStates>()

    /**
     * The flag starts false and the state starts as RECORD, so observers see a defined state
     * before either source changes.
     */
    init {
        recording.value = false
        recState.value = RecStates.RECORD
        recState.addSource(recording) {
            it?.apply {
                when(it) {
                    true -> recState.value = RecStates.STOP
                    false -> when(previousRecording.value) {
                        null -> recState.value = RecStates.RECORD
                        else -> previousRecording.value?.let { fn ->
                            val f = File(fn)
                            // A name whose file has since been deleted falls back to RECORD.
                            if (f.exists())
                                recState.value = RecStates.PLAY
                            else recState.value = RecStates.RECORD
                        }
                    }
                }
            }
        }
        // Unless recording, a name means PLAY only if its file exists on disk, as above.
        recState.addSource(previousRecording) {
            when(recording.value ?: false) {
                true -> recState.value = RecStates.STOP
                false -> when(it) {
                    null -> recState.value = RecStates.RECORD
                    else -> recState.value = if (File(it).exists()) RecStates.PLAY else RecStates.RECORD
                }
            }
        }
    }
}
