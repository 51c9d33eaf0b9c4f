/*
 * Hosts a CpuAdView content feed inside a fragment. loadData builds a request with a random custom
 * user id, creates the view, adds it to the layout's container and asks it for data. The
 * fragment's pause, resume and destroy callbacks are passed on to the view. The view stays null
 * until loadData runs, so those calls do nothing before then.
 */
package app.baidu.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.core.base.ui.BaseFragment2
import com.baidu.mobads.sdk.api.CPUWebAdRequestParam
import com.baidu.mobads.sdk.api.CpuAdView
import com.cylara.app.R
import kotlinx.android.synthetic.main.fragment_bd_video.*
import java.util.UUID

class BaiduVideoFragment : BaseFragment2() {

    private var cpuAdView: CpuAdView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bd_video, container, false)
    }

    override fun loadData() {

        // Removing the dashes from a random UUID leaves 32 hex digits, so taking the first 16
        // always fits.
        val customUserId: String = UUID.randomUUID().toString().replace("-", "").substring(0, 16)


        val param = CPUWebAdRequestParam
            .Builder()
            .setCustomUserId(customUserId)
            .addExtra("locknews", "0")
            .build()

        cpuAdView = CpuAdView(requireContext(), "YOUR_BAIDU_APP_ID", 1094, param, AdStatusListener())
        cpu_video_container.addView(cpuAdView)
        cpuAdView?.requestData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        cpuAdView?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        cpuAdView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        cpuAdView?.onResume()
    }
}
