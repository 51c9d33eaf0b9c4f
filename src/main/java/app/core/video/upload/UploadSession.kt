package app.core.video.upload

/** Holds the controller of the running upload, so the service can stop it. */
class UploadSession {
    var controller: Controller? = null

    interface Controller {
        fun stop()
    }

    companion object {
        var instance: UploadSession? = null
    }
}
