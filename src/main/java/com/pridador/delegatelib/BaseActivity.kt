/*
 * Base activity that, in onCreate, paints the window background and status bar from overridable
 * values. When shouldUseTitleBar is true it pads the content root for the status bar. It also
 * binds Rx streams to its lifecycle.
 */
package com.pridador.delegatelib

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleTransformer

open class BaseActivity : FragmentActivity() {

    private val lifecycleProvider = AndroidLifecycle.createLifecycleProvider(this)

    open val backgroundColor: Int
        get() = Color.WHITE

    open fun getStatusBarColor(): Int = Color.WHITE

    // true: the content keeps clear of the status bar, so a title bar sits below it.
    open fun shouldUseTitleBar(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(backgroundColor))
        // Without this flag, the statusBarColor set next is not drawn.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = getStatusBarColor()
    }

    override fun onContentChanged() {
        super.onContentChanged()
        if (shouldUseTitleBar()) {
            // Runs after each setContentView, and only changes the first child of the content
            // frame.
            findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.fitsSystemWindows = true
        }
    }

    fun <T> bindToLifecycle(): LifecycleTransformer<T> = lifecycleProvider.bindToLifecycle()

    /**
     * Ends at ON_DESTROY wherever the subscription starts, unlike bindToLifecycle, which picks the
     * event that matches the current state.
     */
    fun <T> bindUntilEvent(): LifecycleTransformer<T> =
        lifecycleProvider.bindUntilEvent(Lifecycle.Event.ON_DESTROY)
}
