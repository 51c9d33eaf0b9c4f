package lib.common.util.view.toast

// The one toast shared by the whole app, created on first use.
object ToastManager {
    var holder: ToastHolder? = null
}
