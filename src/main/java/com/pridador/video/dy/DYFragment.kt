/*
 * Hosts a short-video feed widget in a container, plays interstitial ads from several ad SDKs
 * between videos, and runs a one-second task timer. loadData builds the feed fragment and asks
 * OtherViewModel for an ordered list of ad network codes, which goes into sortSignAds along with
 * an interval. When an ad round is due, onDPPageChange starts a fallback chain at index 0:
 * loadAdAt picks the loader for the code at that index, and the load and render failure callbacks
 * bump the shared index and call loadAdAt again. Feed play and continue events start the timer,
 * and pause, over and completion events cancel it. Each tick reports task progress and posts a
 * StateEvent on RxBus, whose subscriber counts events in pageCount; taskReady and paused both gate
 * whether the timer may start.
 */
package com.pridador.video.dy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPDrawListener
import com.bytedance.sdk.dp.IDPWidget
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.InterstitialAd
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsInterstitialAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsVideoPlayConfig
import com.cylara.app.R
import com.miui.zeus.mimo.sdk.InterstitialAd as MimoInterstitialAd
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.comm.util.AdError
import com.pridador.baselib.util.Preference
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.TaskSchedule
import com.pridador.video.config.Constant
import com.pridador.video.ks.KSFragment
import com.pridador.video.ui.other.viewmodel.OtherViewModel
import common.kit.app.ad.PangleAdHolder
import common.kit.app.ad.content.DrawWidgetFactory
import com.app.video.api.TaskApi
import common.kit.app.task.RxTimer
import com.app.video.task.TaskProgressManager
import com.app.video.ui.base.model.RequestResult as ApiResult
import app.core.base.bus.RxBus
import app.core.base.ui.BaseFragment2
import common.core.net.ResultCallback as HttpObserver
import app.core.common.util.statusbar.mode.StatusBarModeUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

class DYFragment : BaseFragment2() {
    /**
     * Last interstitial loaded by loadKsAd, so the listener setup and the show call act on the
     * same instance.
     */
    private var ksAd: KsInterstitialAd? = null
    /**
     * Last express ad from loadPangleAd; onDestroy destroys it.
     */
    private var expressAd: TTNativeExpressAd? = null

    /**
     * One-second ticker started by startTimer and cancelled by many lifecycle and feed callbacks.
     */
    private val timerInstance: RxTimer by lazy {
        RxTimer()
    }

    private val viewModel by viewModels<OtherViewModel>()

    /**
     * Sent as the "major" field of the ad-list request in loadData; this class never puts entries
     * into it.
     */
    private val majorSignParams: HashMap<String, Any> by lazy {
        HashMap<String, Any>()
    }

    /**
     * Ad network codes in the order they are tried, filled from the ad-list response and reordered
     * by rotateAds.
     */
    private val sortSignAds: ArrayList<String> by lazy {
        ArrayList<String>()
    }

    private val videoPositions: ArrayList<Int> by lazy {
        ArrayList<Int>()
    }

    /**
     * Feed widget made in loadDrawWidget; its fragment receives the hidden, pause, resume and
     * visibility calls forwarded below.
     */
    private var widget: IDPWidget? = null
    private var taskDisposable: Disposable? = null
    private var stateDisposable: Disposable? = null
    /**
     * Position in sortSignAds of the network being tried, shared by all ad callbacks; reset to 0
     * when a round starts and raised by one on each failure.
     */
    private var index = 0
    /**
     * Compared with intervalTime in onDPPageChange; it is raised by the StateEvent subscriber, not
     * by page changes themselves.
     */
    private var pageCount = 0
    private var duration = 0
    private var totalDuration = 0
    /**
     * True while the watch task still has time left; together with paused it decides whether
     * startTimer runs.
     */
    private var taskReady = false
    private val apiTask: TaskApi by lazy {
        TaskApi.create()
    }
    /**
     * Starts true so the timer cannot run before the first onResume.
     */
    private var paused = true
    private var userToken: String by Preference("userToken", "", "userInfo")
    /**
     * Threshold for pageCount; a value of 0 or less turns interstitials off. It is overwritten
     * from the ad list.
     */
    private var intervalTime = 120
    /**
     * When false, ticks still post StateEvents but report no task progress.
     */
    private var haveWelfare by Preference("haveWelfare", false)
    private val majorTaskParams: HashMap<String, Any> by lazy {
        HashMap<String, Any>()
    }

    private var isPangolin by Preference("ad_pangolin", false)

    private val eventMap: HashMap<String, Any> by lazy {
        HashMap<String, Any>()
    }

    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val adNative: TTAdNative by lazy {
        PangleAdHolder.adManager().createAdNative(requireContext())
    }
    private val adSlot: AdSlot by lazy {
        AdSlot.Builder().build()
    }

    /**
     * Interstitial for the "gdt" code. No ad or a failed render moves on to the next network,
     * while a successful render shows the ad and rotates the order.
     */
    val gdtPopAd: UnifiedInterstitialAD by lazy {
        UnifiedInterstitialAD(
            requireActivity(),
            Constant.GDTSDKID.INTERSTITIALADID.id,
            object :
                UnifiedInterstitialADListener {
                override fun onADReceive() {}

                override fun onVideoCached() {}

                override fun onNoAD(p0: AdError?) {
                    index += 1
                    loadAdAt(index)
                }

                override fun onADOpened() {}

                override fun onADExposure() {}

                override fun onADClicked() {}

                override fun onADLeftApplication() {}

                override fun onADClosed() {}

                override fun onRenderSuccess() {
                    gdtPopAd.show()
                    rotateAds()
                }

                override fun onRenderFail() {
                    index += 1
                    loadAdAt(index)
                }
            }
        )
    }

    private val videoPlayConfig: KsVideoPlayConfig by lazy {
        KsVideoPlayConfig.Builder().build()
    }
    private val scene: KsScene by lazy {
        KsScene.Builder(0L).build()
    }

    /**
     * Interstitial for the "hw" code: it is shown as soon as it loads, and any load error code
     * moves on to the next network.
     */
    val huaweiAd by lazy {
        InterstitialAd(requireContext()).apply {
            adId = Constant.HuaWeiSDKID.INTERSTITIALADID.id
            adListener = object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                }

                override fun onAdFailed(p0: Int) {
                    super.onAdFailed(p0)
                    index += 1
                    loadAdAt(index)
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                }

                override fun onAdLeave() {
                    super.onAdLeave()
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    show(requireActivity())
                    rotateAds()
                }
            }
        }
    }

    val mimoInterstitialAd by lazy {
        MimoInterstitialAd()
    }

    /**
     * Load listener for the "mimo" code: success shows the ad with mimoShowListener, and failure
     * moves on by one.
     */
    val mimoLoadListener by lazy {
        object : MimoInterstitialAd.InterstitialAdLoadListener {
            override fun onAdLoadSuccess() {
                mimoInterstitialAd.show(requireActivity(), mimoShowListener)
            }

            override fun onAdLoadFailed(error: Int, message: String?) {
                index += 1
                loadAdAt(index)
            }
        }
    }

    // Moves the ad network that has just been shown to the end of the order
    fun rotateAds() {
        // With one network or none there is nothing to reorder. For example, with order [gdt, hw,
        // ks] and index 1 after the hw ad loads, removeAt(1) takes hw and add appends it, giving
        // [gdt, ks, hw], so ks is tried before hw next time.
        if (sortSignAds.size > 1) {
            // An index past the end removes the last element and appends it again, so the order
            // stays as it is.
            if (index >= sortSignAds.size) {
                sortSignAds.add(sortSignAds.removeAt(sortSignAds.size - 1))
            } else {
                sortSignAds.add(sortSignAds.removeAt(index))
            }
        }
    }

    val mimoShowListener by lazy {
        object : MimoInterstitialAd.InterstitialAdInteractionListener {
            override fun onAdShow() {
                // For mimo the rotation happens on show rather than on load, so an ad that loads
                // but fails to render keeps its place.
                rotateAds()
            }

            override fun onAdClick() {

            }

            override fun onVideoStart() {

            }

            override fun onVideoPause() {

            }

            override fun onVideoResume() {

            }

            override fun onVideoEnd() {

            }

            override fun onAdClosed() {

            }

            override fun onRenderFail(errorCode: Int, message: String?) {
                // A render failure after a successful load still falls through to the next
                // network.
                index += 1
                loadAdAt(index)
            }
        }
    }

    private fun fetchTaskSchedule() {
        // Without a stored token no request is sent and taskReady keeps its current value.
        if (userToken.isNotEmpty()) {
            apiTask.getTaskSchedule(
                userToken,
                PostJsonBodyBuilder()
                    .add("major", majorTaskParams)
                    .build()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : HttpObserver<TaskSchedule>() {
                    override fun onSuccess(data: TaskSchedule?) {
                        if (data != null) {
                            duration = data.duration
                            totalDuration = data.totalDuration
                            // Example: duration 300 and totalDuration 600 mark the task ready. An
                            // equal or larger duration leaves taskReady unchanged, so this
                            // response never clears a flag set by a KsTaskEvent.
                            if (duration < totalDuration) {
                                taskReady = true
                            }
                        }
                    }

                    // Errors are dropped; the timer can then start only after a KsTaskEvent
                    // enables the task.
                    override fun onError(e: HException) {
                    }
                })
        }
    }

    private fun loadDrawWidget() {
        // adCodeId is set only when the ad_pangolin preference is true.
        widget =
            DrawWidgetFactory.instance().createDraw(
                DPWidgetDrawParams.obtain()
                    .adOffset(0)
                    .showGuide(false)
                    .hideClose(true, null)
                    .listener(object : IDPDrawListener() {
                        override fun onDPRequestFail(code: Int, msg: String?, data: MutableMap<String, Any>?) {
                            super.onDPRequestFail(code, msg, data)
                            // A failed feed request stops the tick timer.
                            timerInstance.cancel()
                        }

                        // pageCount grows by one for each StateEvent the onViewCreated subscriber
                        // receives, and startTimer posts one per tick. With intervalTime 120, a
                        // round therefore becomes due after about 120 one-second ticks, and it
                        // starts on the next page change.
                        override fun onDPPageChange(position: Int, data: MutableMap<String, Any>?) {
                            super.onDPPageChange(position, data)
                            // Show an interstitial once enough pages have been swiped
                            if (intervalTime > 0 && pageCount >= intervalTime && sortSignAds.isNotEmpty()) {
                                pageCount = 0
                                if (RxBus.getInstance().hasObservers()) {
                                    RxBus.getInstance().post(StateEvent(0))
                                }
                                index = 0
                                loadAdAt(index)
                            }
                        }

                        override fun onDPVideoPlay(data: MutableMap<String, Any>?) {
                            super.onDPVideoPlay(data)
                            // startTimer does nothing unless the task is ready and the fragment is
                            // resumed.
                            startTimer()
                        }

                        override fun onDPVideoOver(data: MutableMap<String, Any>?) {
                            super.onDPVideoOver(data)
                            timerInstance.cancel()
                        }

                        override fun onDPVideoPause(data: MutableMap<String, Any>?) {
                            super.onDPVideoPause(data)
                            timerInstance.cancel()
                        }

                        override fun onDPVideoCompletion(data: MutableMap<String, Any>?) {
                            super.onDPVideoCompletion(data)
                            timerInstance.cancel()
                        }

                        override fun onDPVideoContinue(data: MutableMap<String, Any>?) {
                            super.onDPVideoContinue(data)
                            startTimer()
                        }
                    }).apply {
                        if (isPangolin) adCodeId("YOUR_PANGLE_AD_CODE_ID")
                    })
        if (widget != null) {
            // The widget fragment becomes a child in R.id.container, and commitAllowingStateLoss
            // lets the replace go through even after state has been saved.
            val fragment: Fragment = widget!!.fragment
            childFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss()
        }
    }

    private fun loadGdtAd() {
        gdtPopAd.loadAD()
    }

    private fun loadHuaweiAd() {
        val adParam = AdParam.Builder().build()
        huaweiAd.loadAd(adParam)
    }

    private fun loadKsAd() {
        KsAdSDK.getLoadManager().loadInterstitialAd(scene, object : KsLoadManager.InterstitialAdListener {
            override fun onRequestResult(adNumber: Int) {

            }

            override fun onError(code: Int, msg: String?) {
                index += 1
                loadAdAt(index)
            }

            override fun onInterstitialAdLoad(list: List<KsInterstitialAd>?) {
                if (list != null && list.isNotEmpty()) {
                    // Only the first ad of the batch is used.
                    ksAd = list[0]
                    ksAd?.setAdInteractionListener(object : KsInterstitialAd.AdInteractionListener {
                        override fun onAdClicked() {}
                        override fun onAdShow() {}
                        override fun onSkippedAd() {}
                        override fun onDownloadTipsDialogDismiss() {}
                        override fun onDownloadTipsDialogCancel() {}
                        override fun onDownloadTipsDialogShow() {}
                        override fun onPageDismiss() {}
                        override fun onVideoPlayError(p0: Int, p1: Int) {}
                        override fun onVideoPlayStart() {}
                        override fun onVideoPlayEnd() {}
                    })
                    ksAd?.showInterstitialAd(requireActivity(), videoPlayConfig)
                } else {
                    // A null or empty batch counts as a failure and moves on to the next network.
                    index += 1
                    loadAdAt(index)
                }
            }
        })
    }

    private fun loadMimoAd() {
        mimoInterstitialAd.loadAd(
            Constant.MimoSDKID.INTERSTITIALADID.id,
            mimoLoadListener
        )
    }

    private fun loadPangleAd() {
        // The express ad must render before it can be shown: load success calls render, and render
        // success shows the ad. Load errors, empty batches and render failures all advance index.
        adNative.loadInteractionExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, msg: String?) {
                index += 1
                loadAdAt(index)
            }

            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                if (ads != null && ads.isNotEmpty()) {
                    expressAd = ads[0]
                    expressAd?.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
                        override fun onAdClicked(p0: View?, p1: Int) {

                        }

                        override fun onAdShow(p0: View?, p1: Int) {
                        }

                        override fun onRenderFail(p0: View?, msg: String?, code: Int) {
                            index += 1
                            loadAdAt(index)
                        }

                        override fun onRenderSuccess(p0: View?, p1: Float, p2: Float) {
                            expressAd?.showInteractionExpressAd(requireActivity())
                        }

                        override fun onAdDismiss() {
                        }
                    })
                    expressAd?.render()
                } else {
                    index += 1
                    loadAdAt(index)
                }
            }
        })
    }

    // Loads the interstitial of the ad network at the given place of the order
    private fun loadAdAt(index: Int) {
        // The parameter shadows the index field, and every caller here passes that field. An index
        // outside 0 to size-1 returns without loading, which ends the chain once all networks have
        // failed.
        if (sortSignAds.isEmpty()) return
        val size = sortSignAds.size
        if ((index < 0 || size <= index)) return

        if (index == sortSignAds.size) {
            return
        }

        // A code that matches no branch loads nothing and no callback fires, so the chain stops at
        // that entry.
        when (sortSignAds[index]) {
            "pangle" -> {
                loadPangleAd()
            }
            "gdt" -> {
                loadGdtAd()
            }
            "mimo" -> {
                loadMimoAd()
            }
            "hw" -> {
                loadHuaweiAd()
            }
            "ks" -> {
                loadKsAd()
            }
        }
    }

    override fun loadData() {
        // The timer is cancelled before the feed fragment is replaced.
        timerInstance.cancel()
        loadDrawWidget()
        viewModel.fetchSignAdList(PostJsonBodyBuilder().add("major", majorSignParams).build())
        // Only a successful, non-null list changes state. A non-empty list replaces the order with
        // the codes in response order and keeps the last item's intervalTime. An empty list sets
        // intervalTime to 0, which turns interstitials off but keeps the old order. Other results
        // are ignored.
        viewModel.signAdListResult().observe(this, Observer {
            when (it) {
                is ApiResult.Success -> {
                    val list = it.data.data
                    if (list != null) {
                        if (list.isNotEmpty()) {
                            sortSignAds.clear()
                            for (item in list) {
                                sortSignAds.add(item.advertiserCode)
                                intervalTime = item.intervalTime
                            }
                        } else {
                            intervalTime = 0
                        }
                    }
                }
                else -> {}
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The schedule request is made each time the view is created, before the layout is
        // inflated.
        fetchTaskSchedule()
        return inflater.inflate(R.layout.fragment_ks, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        expressAd?.apply {
            if (this != null) {
                destroy()
            }
        }
        // Reading the lazy mimoInterstitialAd here creates it if no mimo ad was ever requested.
        mimoInterstitialAd.apply {
            if (this != null) {
                destroy()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        videoPositions.clear()
        // Both bus subscriptions are made in onViewCreated, once for each view.
        taskDisposable?.let { RxBus.getInstance().unregister(it) }
        stateDisposable?.let { RxBus.getInstance().unregister(it) }
    }

    override fun onDetach() {
        super.onDetach()
        // The timer is also cancelled at pause and stop, so ticks stop whenever the fragment
        // leaves the foreground.
        timerInstance.cancel()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding or showing this fragment does not reach its child fragments on its own, so the
        // change is forwarded to the widget fragment by hand.
        if (widget != null && widget!!.fragment != null) {
            widget!!.fragment.onHiddenChanged(hidden)
        }
    }

    override fun onPause() {
        super.onPause()
        timerInstance.cancel()
        // While paused, play or continue events from the feed cannot start the timer.
        paused = true
        if (widget != null && widget!!.fragment != null) {
            widget!!.fragment.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing paused does not start the timer; ticks resume on the next play or continue
        // event, or on an enabling KsTaskEvent.
        paused = false
        StatusBarModeUtil.setStatusBarMode(requireActivity(), false)
        if (widget != null && widget!!.fragment != null) {
            widget!!.fragment.onResume()
        }
    }

    override fun onStop() {
        super.onStop()
        timerInstance.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A KsTaskEvent switches the task on or off. Enabling sets taskReady and tries startTimer;
        // disabling clears the flag and stops the timer.
        taskDisposable = RxBus.getInstance()
            .toObservable(KSFragment.KsTaskEvent::class.java)
            .subscribe(object : Consumer<KSFragment.KsTaskEvent> {
                override fun accept(t: KSFragment.KsTaskEvent) {
                    if (t.enabled) {
                        taskReady = true
                        startTimer()
                    } else {
                        taskReady = false
                        timerInstance.cancel()
                    }
                }
            })

        stateDisposable = RxBus.getInstance()
            .toObservable(StateEvent::class.java)
            .subscribe(object : Consumer<StateEvent> {
                override fun accept(event: StateEvent?) {
                    if (event != null) {
                        // Type 0 resets the count, and the increment below runs for every event.
                        // After StateEvent(0) pageCount is 1, and each StateEvent(1) adds one.
                        if (event.type == 0) {
                            pageCount = 0
                        }
                    }
                    pageCount += 1
                }
            })
    }

    private fun startTimer() {
        if (taskReady && !paused) {
            // Cancelling first keeps a single interval running when play and continue events
            // arrive back to back.
            timerInstance.cancel()
            timerInstance.interval(1000L, object : RxTimer.Callback {
                override fun onTick(aLong: Long) {
                    if (haveWelfare) {
                        // The tick count is converted to Int and passed, with the current time, to
                        // the listener TaskProgressManager currently holds, if there is one.
                        TaskProgressManager.getInstance().currentListener()?.onTaskProgress(aLong.toInt(), System.currentTimeMillis())
                    }
                    if (RxBus.getInstance().hasObservers()) {
                        // Each tick posts StateEvent(1), which moves pageCount toward
                        // intervalTime.
                        RxBus.getInstance().post(StateEvent(1))
                    }
                }
            })
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The widget fragment does not get this hint from the host's own call, so it is passed on
        // here.
        if (widget != null && widget!!.fragment != null) {
            widget!!.fragment.setUserVisibleHint(isVisibleToUser)
        }
    }

    /**
     * Type 0 resets pageCount and is posted when an ad round starts; type 1 is posted on each
     * timer tick.
     */
    class StateEvent(
        val type: Int
    )
}
