/*
 * Shows the day's watch-task progress and the coins one round gives, and reloads them from the
 * server each time the fragment resumes. onCreateView inflates the layout, and onResume's request
 * later fills its two text views. The request runs on an IO thread, delivers on the main thread
 * and passes through bindToLifecycle(). Server error codes and failed calls both end in a toast.
 */
package com.pridador.video.ui.task

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.base.ui.BaseFragment
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.TaskSchedule
import com.pridador.video.ui.task.repository.TaskApiProvider
import common.core.net.ResultCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_task.*
import lib.common.base.widget.toast.ToastHelper

/** 福利 tab: the rounds of the day's watch task done and the coins a round gives. */
class TaskFragment : BaseFragment() {

    /**
     * Read through the Preference delegate with key "userToken", default "" and store "userInfo".
     */
    private val userToken: String by Preference("userToken", "", "userInfo")

    companion object {
        fun newInstance(): Fragment {
            return TaskFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    // The bottom pager resumes only the page shown, so each showing loads the task again.
    override fun onResume() {
        super.onResume()
        // The body's "major" object holds the device brand and model joined with nothing between
        // them, plus the SDK level as a string.
        TaskApiProvider().getTaskSchedule(userToken, PostJsonBodyBuilder().add("major", hashMapOf<String, Any>(
            "deviceModel" to (Build.BRAND + Build.MODEL), "majorOSV" to "${Build.VERSION.SDK_INT}")).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResultCallback<TaskSchedule>() {
                override fun onSuccess(data: TaskSchedule?) {
                    // A null payload leaves both texts as they were.
                    data?.let {
                        // The first text gets the rounds done (duration) and the total rounds
                        // (totalDuration).
                        tv_task_rounds.text = getString(R.string.task_rounds, it.duration, it.totalDuration)
                        tv_task_coins.text = getString(R.string.task_coins, it.coinCount)
                    }
                }

                override fun onError(e: HException) {
                    // Server error codes and failed calls both arrive here through ResultCallback
                    // and show as a toast of the message.
                    ToastHelper.show(requireContext(), e.responseMessage)
                }
            })
    }
}
