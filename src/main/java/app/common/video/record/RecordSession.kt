package app.common.video.record

import com.tencent.ugc.TXUGCRecord

/** Recorder state shared by the camera screen. state: 1 recording, 4 paused, 2 idle. */
class RecordSession {
    var frontCamera = true
    var recorder: TXUGCRecord? = null
    var state = 2
    var previewing = false
    var videoPath = ""
    var coverPath = ""

    // Keeps the paths: the caller deletes those files after reset().
    fun reset() {
        previewing = false
        recorder?.stopCameraPreview()
    }

    companion object {
        val instance = RecordSession()
    }
}
