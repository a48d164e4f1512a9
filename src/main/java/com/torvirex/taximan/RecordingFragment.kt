/*
 * Records microphone audio into one fixed file in the external cache and plays it back, driving
 * one button through record, stop and play. onActivityCreated sets up the view model, the file
 * path and the click handlers, and it must run before onRecord or the start, stop and play
 * methods, which read fileName and viewModel. The button handler checks the record permission
 * first, and the permission result then calls onRecord, which starts or stops according to the
 * recording flag. Stopping publishes the file name as previousRecording, and the view model turns
 * that name and the flag into the state that sets the button icon.
 */
package com.torvirex.taximan

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.IOException

class RecordingFragment : Fragment() {
    private val TAG = RecordingFragment::class.java.simpleName
    companion object {
        fun newInstance() = RecordingFragment()
    }
    val app = Application.getInstance()
    private lateinit var viewModel: RecordingViewModel
    /**
     * The recorder is non-null only between a successful start and the next stop, and onDestroy
     * checks it to tell whether a recording is still running.
     */
    private var recorder : MediaRecorder? = null
    private var player : MediaPlayer? = null
    lateinit var fileName: String
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)

    /**
     * Only request code 200, the code used by the button handler, can count as granted; any other
     * code is treated as refused and shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val permissionToRecordAccepted = if (requestCode == 200) {
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        if (!permissionToRecordAccepted) activity?.apply {
            Toast.makeText(
                this,
                resources.getString(R.string.please_enable_record_permission),
                Toast.LENGTH_LONG
            ).show()
        }
        else onRecord()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.recording_fragment, container, false)
    }

    fun onRecord() {
        // A recording flag that was never set counts as not recording, so the first call starts a
        // recording.
        val recording = viewModel.recording.value ?: false
        if (!recording)
            startRecording()
        else
        when(viewModel.previousRecording.value) {
            null -> stopRecording()
            else -> stopRecording()
        }
    }

    fun startRecording() {
        // The flag is set before prepare so the state turns to STOP at once; a failed prepare sets
        // it back to false.
        viewModel.recording.value = true
        val mr = MediaRecorder()
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mr.setOutputFile(fileName)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

        try {
            mr.prepare()
        } catch (e: IOException) {
            Log.e(TAG, "prepare() failed")
            mr.release()
            viewModel.recording.value = false
            return
        }
        mr.start()
        // The recorder is stored only after start succeeds, so a failed prepare leaves it null and
        // stopRecording then has nothing to stop.
        recorder = mr
    }

    fun stopRecording() {
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
        // The name is published before the flag is cleared, so when the flag turns false the view
        // model already sees a name and shows PLAY if the file exists, not RECORD.
        viewModel.previousRecording.value = fileName
        viewModel.recording.value = false
    }

    fun onClear() {

    }

    private fun startPlaying() {
        // Any earlier player is released before a new one replaces it, so repeated taps keep only
        // one player.
        player?.release()
        player = MediaPlayer().apply {
            try {
                setDataSource(fileName)
                prepare()
                start()
            } catch (e: IOException) {
                Log.e(TAG, "prepare() failed")
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.apply {
            viewModel = ViewModelProvider(this@apply).get(RecordingViewModel::class.java)
            val dirPath: String? = externalCacheDir?.absolutePath
            // Every recording overwrites this one file, and play, clear and the startup existence
            // check all use the same path.
            fileName = "$dirPath/com.torvirex.taximan.recording.dat"
            val btnRecord = findViewById<ImageButton>(R.id.btnRecord)
            btnRecord?.setOnClickListener {
                // With no earlier recording the tap records or stops; once a name is set, the tap
                // plays that file instead.
                when (viewModel.previousRecording.value) {
                    null -> {
                        // Below API 23 the permission is granted at install, so recording starts
                        // directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(
                                            this@apply,
                                            Manifest.permission.RECORD_AUDIO
                                    )
                                    != PackageManager.PERMISSION_GRANTED
                            ) {
                                Thread { this@RecordingFragment.requestPermissions(permissions, 200) }.run()
                            } else onRecord()
                        } else onRecord()
                    }
                    else -> startPlaying()
                }
            }
            val btnClear = findViewById<ImageButton>(R.id.btnClearRecording)
            btnClear?.setOnClickListener {
                // The file is deleted on the executor rather than the main thread, so the name is
                // cleared with postValue, after which the view model sets the state to RECORD.
                app.getSTPExecutor().execute {
                    val f = File(fileName)
                    f.delete()
                    viewModel.previousRecording.postValue(null)
                }
            }
            // At startup, a file left over from an earlier session is detected on the executor and
            // offered for playback.
            app.getSTPExecutor().execute {
                val f = File(fileName)
                if (f.exists()) viewModel.previousRecording.postValue(fileName)
            }
            // The state only picks the button icon and whether clear is shown; PAUSE reaches the
            // else branch and looks the same as RECORD.
            viewModel.recState.observe(viewLifecycleOwner, Observer {
                it?.apply {
                    when(it) {
                        RecordingViewModel.RecStates.RECORD -> {
                            btnRecord?.setImageResource(R.drawable.ic_baseline_mic_none_24)
                            btnClear?.visibility = View.GONE
                        }
                        RecordingViewModel.RecStates.STOP -> {
                            btnRecord?.setImageResource(R.drawable.ic_baseline_stop_24)
                            btnClear?.visibility = View.GONE
                        }
                        RecordingViewModel.RecStates.PLAY -> {
                            btnRecord?.setImageResource(R.drawable.ic_baseline_play_arrow_24)
                            btnClear?.visibility = View.VISIBLE
                        }
                        else -> {
                            btnRecord?.setImageResource(R.drawable.ic_baseline_mic_none_24)
                            btnClear?.visibility = View.GONE
                        }
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recording still running is stopped and kept, and the player is let go.
        if (recorder != null) stopRecording()
        player?.release()
        player = null
    }
}
