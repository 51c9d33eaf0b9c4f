package app.video.edit.cut

/** The cut range (ms) the cut screen hands to the cutter. */
class VideoCutConfig private constructor() {
    @JvmField
    var startTime = 0L
    @JvmField
    var endTime = 0L
    @JvmField
    var duration = 0L

    companion object {
        private val config = VideoCutConfig()

        @JvmStatic
        fun getInstance(): VideoCutConfig = config
    }
}
