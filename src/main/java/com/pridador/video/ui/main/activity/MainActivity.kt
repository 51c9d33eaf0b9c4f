/*
 * Hosts the main screen: it builds a bottom tab bar and a ViewPager from a tab list stored as JSON
 * and shows or hides floating panels depending on login state, the selected page and whether a
 * welfare tab exists. Login state is read from a stored user token; RxBus events for login,
 * logout, tab selection and tip visibility drive most changes. The tab bar has to be built before
 * any haveWelfare check, because building it is what sets that flag. A watch-time task counts
 * progress callbacks from TaskProgressManager into a progress ring and reports each finished slice
 * to the server, which returns the next counts. Start-up also checks for app updates and loads
 * ads, unread-message badges, reward tips and share-out info through the view models.
 */
package com.pridador.video.ui.main.activity

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View

import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.pridador.baselib.util.ScreenUtil as DensityUtil
import com.app.base.util.NotificationUtil
import app.core.base.bus.RxBus
import common.core.net.ResultCallback as ApiObserver
import com.app.net.BuildConfig
import com.app.video.api.TaskApi
import com.app.video.task.TaskProgressListener
import com.app.video.task.TaskProgressManager
import com.app.video.ui.base.model.RequestResult
import com.app.video.ui.dialog.CarveUpDialog
import com.app.video.ui.dialog.PermissionSettingDialog
import com.app.video.ui.dialog.UpdateTipsDialog
import app.main.pager.BottomPagerAdapter as MainPagerAdapter
import app.permission.handleStoragePermissionResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haohaohu.autoscrolltextview.BaseScrollTextView
import com.ishumei.smantifraud.SmAntiFraud
import com.jakewharton.rxbinding4.view.clicks
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.BottomGuidance
import com.pridador.video.bean.CarveUpInfo
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.TaskSchedule
import com.pridador.video.bean.UpgradeAppBean
import com.pridador.video.bean.UserInfo
import com.pridador.video.ks.KSFragment
import com.pridador.video.ui.customview.ExitAppDialog
import com.pridador.video.ui.customview.ImageAdDialog
import com.pridador.video.ui.customview.OnlyIconItemView
import com.pridador.video.ui.customview.OnlyTextTab
import com.pridador.video.ui.main.viewmodel.MainViewModel
import com.pridador.video.ui.message.MessageDetailActivity
import com.pridador.video.ui.other.DeepWebViewActivity
import com.pridador.video.ui.other.BindPhoneActivity as LoginActivity
import com.pridador.video.ui.other.SplashActivity
import com.pridador.video.ui.other.viewmodel.OtherViewModel
import com.pridador.video.upgrade.UpdateManger
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleProvider
import com.umeng.analytics.MobclickAgent
import com.xuexiang.xupdate.entity.UpdateEntity

import d.n.a.b_2

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.majiajie.pagerbottomtabstrip.NavigationController

class MainActivity : BaseActivity(), TaskProgressListener {
    /**
     * Built in initBottomTabs, so it must not be touched before setupTabs has run in onCreate.
     */
    private lateinit var control: NavigationController
    /**
     * Stored device id, filled once by initDeviceId and then reused from the preference.
     */
    private var deviceId: String by Preference("deviceId", "")
    /**
     * Persisted flag that limits the channel report in onCreate to a single successful send per
     * install.
     */
    private var isReportChannel: Boolean by Preference("ReportChannel", false)
    private val apiTask: TaskApi by lazy {
        TaskApi.create()
    }
    private val mainViewModel: MainViewModel by viewModels()
    private val otherViewModel: OtherViewModel by viewModels()
    /**
     * Tab list as JSON; the default lists five tabs with actions 0 to 4, and only action 2 asks
     * for a large icon. initBottomTabs parses it into BottomGuidance items, and each item's list
     * index becomes its pager position.
     */
    private var mainBottomTab: String by Preference("main_bottom_tab", "[\n" +
            "      {\n" +
            "        \"action\": 0,\n" +
            "        \"icon\": \"http://cdn.video-app.example/img/20190820/拍摄@3x-1566297125246.png\",\n" +
            "        \"name\": \"首页\",\n" +
            "        \"selectedIcon\": \"\",\n" +
            "        \"useLargeIcon\": 0\n" +
            "      },\n" +
            "      {\n" +
            "        \"action\": 1,\n" +
            "        \"icon\": \"http://cdn.video-app.example/img/20190820/拍摄@3x-1566297125246.png\",\n" +
            "        \"name\": \"关注\",\n" +
            "        \"selectedIcon\": \"\",\n" +
            "        \"useLargeIcon\": 0\n" +
            "      },\n" +
            "      {\n" +
            "        \"action\": 2,\n" +
            "        \"icon\": \"http://cdn.video-app.example/img/20190820/拍摄@3x-1566297125246.png\",\n" +
            "        \"name\": \"拍摄\",\n" +
            "        \"selectedIcon\": \"\",\n" +
            "        \"useLargeIcon\": 1\n" +
            "      },\n" +
            "      {\n" +
            "        \"action\": 3,\n" +
            "        \"icon\": \"http://cdn.video-app.example/img/20190820/拍摄@3x-1566297125246.png\",\n" +
            "        \"name\": \"消息\",\n" +
            "        \"selectedIcon\": \"\",\n" +
            "        \"useLargeIcon\": 0\n" +
            "      },\n" +
            "      {\n" +
            "        \"action\": 4,\n" +
            "        \"icon\": \"http://cdn.video-app.example/img/20190820/拍摄@3x-1566297125246.png\",\n" +
            "        \"name\": \"我的\",\n" +
            "        \"selectedIcon\": \"\",\n" +
            "        \"useLargeIcon\": 0\n" +
            "      }\n" +
            "    ]")
    /**
     * An empty token is treated everywhere in this class as logged out; the login-gated tabs and
     * links check it before acting.
     */
    private var mUserToken: String by Preference("userToken", "", "userInfo")
    private var mUserInfo: String by Preference("userInfo", "", "userInfo")
    /**
     * Last selected pager position, used by setTaskLayerVisible to decide whether the task layer
     * may show.
     */
    private var tabIndex = 0
    /**
     * Gson type for reading the stored user JSON back into a UserInfo.
     */
    private val type: Type by lazy {
        object : TypeToken<UserInfo>() {}.type
    }
    /**
     * Request body for loading the task schedule: brand plus model, and the SDK level as a string.
     */
    private val majorTaskParams: HashMap<String, Any> by lazy {
        hashMapOf<String, Any>(
            "deviceModel" to (Build.BRAND + Build.MODEL),
            "majorOSV" to "${Build.VERSION.SDK_INT}"
        )
    }

    /**
     * Filled with the anti-fraud device id just before each progress report.
     */
    private val majorReportParams: HashMap<String, Any> by lazy {
        HashMap<String, Any>()
    }

    private var videoTips: Boolean by Preference("video_tips", false)
    /**
     * Persisted, but reset to false in onCreate and set again only when the tab list contains
     * action 2, so it reflects the tabs built in this launch.
     */
    private var haveWelfare: Boolean by Preference("haveWelfare", false)
    /**
     * Shared body for claiming share-out coins; "shadeId" is overwritten on each claim.
     */
    private val majorCoinParams: HashMap<String, Any> by lazy {
        hashMapOf<String, Any>(
            "majorOSV" to "${Build.VERSION.SDK_INT}"
        )
    }
    private var userInfo: UserInfo? = null
    private val settingDialog: PermissionSettingDialog by lazy {
        PermissionSettingDialog(this)
    }
    /**
     * Latitude and longitude are sent empty with the image-ad request.
     */
    private val majorSignImageAdParams: HashMap<String, Any> by lazy {
        hashMapOf<String, Any>(
            "deviceModel" to (Build.BRAND + Build.MODEL),
            "majorOSV" to "${Build.VERSION.SDK_INT}",
            "latitude" to "",
            "longitude" to ""
        )
    }
    private val imageAdDialog: ImageAdDialog by lazy {
        ImageAdDialog(this)
    }

    /**
     * Back presses open this dialog instead of closing the activity.
     */
    private val exitAppDialog: ExitAppDialog by lazy {
        ExitAppDialog(this).apply {
            setOnExitListener(object : ExitAppDialog.OnExitListener {
                override fun onExit() {
                    // Calls the superclass directly, because this class's onBackPressed would only
                    // reopen the dialog.
                    super@MainActivity.onBackPressed()
                }

            })
        }
    }
    private var disposableQ: Disposable? = null
    private var disposableR: Disposable? = null
    /**
     * Popup for share-out info; it shows only after carveUpInfoResult sets carveUpInfo with
     * showStatus 1.
     */
    private val carveUpDialog: CarveUpDialog by lazy {
        CarveUpDialog(this).apply {
            setListener(object : CarveUpDialog.OnCarveUpClickListener {
                // Closing it also tells the server, but only when logged in.
                override fun onClose() {
                    dismissDialog()
                    if (mUserToken.isNotEmpty()){
                        mainViewModel.closeCarveUp(mUserToken)
                    }
                }

                // Logged-out users go to login and the dialog stays open; otherwise type 1 claims
                // coins and type 2 opens a web page. Either way the dialog then closes and the
                // close is reported.
                override fun onReceive() {
                    if (mUserToken.isEmpty()){
                        LoginActivity.start(this@MainActivity)
                    }else{
                        carveUpInfo?.let {carveUpInfo ->
                            if (carveUpInfo.type == 1){
                                majorCoinParams["shadeId"] = carveUpInfo.id
                                mainViewModel.receiveCarveUpCoin(mUserToken, PostJsonBodyBuilder()
                                    .add("major", majorCoinParams).build())
                            }else if (carveUpInfo.type == 2){
                                // The token goes on as an extra query parameter, so the separator
                                // depends on whether a query already exists: "page?a=1" becomes
                                // "page?a=1&uToken=…" and "page" becomes "page?uToken=…".
                                if (carveUpInfo.redirectUrl.contains("?")){
                                    DeepWebViewActivity.start(this@MainActivity, carveUpInfo.name,
                                        carveUpInfo.redirectUrl + "&uToken=$mUserToken")
                                }else{
                                    DeepWebViewActivity.start(this@MainActivity, carveUpInfo.name,
                                        carveUpInfo.redirectUrl + "?uToken=$mUserToken")
                                }
                            }
                            dismissDialog()
                            if (mUserToken.isNotEmpty()){
                                mainViewModel.closeCarveUp(mUserToken)
                            }
                        }

                    }
                }


            })
        }
    }

    private val notifySettingDialog: PermissionSettingDialog by lazy {
        PermissionSettingDialog(this, "本应用需要通知权限，用于显示最新动态").apply {
            setListener(object : PermissionSettingDialog.OnDialogClickListener {
                // Cancelling still carries on to the update check, so a declined prompt does not
                // skip it.
                override fun onConfirm() {
                    NotificationUtil.openNotificationSettings(this@MainActivity)
                }

                override fun cancel() {
                    checkUpdate()
                }
            })
        }
    }

    /**
     * Number of progress callbacks that make up one task slice: 30 for one package name and 60 for
     * every other.
     */
    private val taskDistanceTime:Float by lazy {
        when (getPackageName()) {
            "com.cylara.app" -> {
                60F
            }
            "com.cylara.video" -> {
                30F
            }
            else -> {
                60F
            }
        }
    }
    /**
     * Subscriptions composed with this provider end on ON_DESTROY.
     */
    private val loginLifecycle: LifecycleProvider<Lifecycle.Event> by lazy {
        AndroidLifecycle.createLifecycleProvider(this)
    }
    /**
     * GlobalScope is not tied to this activity, so work launched here is not cancelled when the
     * activity is destroyed.
     */
    private val asyncScope : CoroutineScope by lazy {
        GlobalScope
    }

    private var carveUpInfo:CarveUpInfo? = null

    // Device id reported by the anti-fraud SDK, filled in after start-up
    private var smDeviceId: String = ""

    /**
     * Last visibility requested through WithdrawTipsEvent; onPageSelected checks it before showing
     * tips again on page 0.
     */
    private var withdrawTipsVisible = true

    /**
     * True while the server reports unfinished task time; the task layer is shown on tabs 0 and 1
     * only when this is true.
     */
    private var isTaskReady = false

    /**
     * Descriptions from the reward-tips response, fed to the scrolling text view.
     */
    private val withdrawTipsList: ArrayList<String> by lazy {
        ArrayList<String>()
    }

    private var disposableS: Disposable? = null
    private var disposableT: Disposable? = null


    private val updateTipsDialog: UpdateTipsDialog by lazy {
        UpdateTipsDialog(this).apply {
            setListener(object : UpdateTipsDialog.OnUpdateClickListener {
                override fun onUpdate() {
                    // Sends the user to the store listing of a fixed package rather than
                    // downloading in-app.
                    openMarket("com.cylara.app")
                }
            })
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Reset before setupTabs so the flag comes only from this launch's tab list.
        haveWelfare = false
        postSplashEvent()

        MobclickAgent.onEvent(this,"tuijian_tab")

        // Must come before the haveWelfare checks below.
        setupTabs()

        // Gson returns null for an empty string, so userInfo stays null when nothing is stored.
        userInfo = Gson().fromJson(mUserInfo, type)

        mainViewModel.loadData(mUserToken)

        observeUserData()
        checkUpdate()
        // Any TabSelectEvent jumps back to the first tab without animation.
        RxBus.getInstance().toObservable(TabSelectEvent::class.java)
            .compose(bindToLifecycle())
            .subscribe {
                control.setSelect(0)
                vp_viewpager.setCurrentItem(0, false)
            }
        // Registers for task-progress callbacks; onDestroy unregisters.
        TaskProgressManager.getInstance().setListener(this)
        setClickListeners()

        // Without a welfare tab there is no task to resume, so the schedule is not loaded.
        if (haveWelfare){
            loadTaskSchedule()
        }
        // A hide request always wins; a show request takes effect only when a welfare tab exists.
        RxBus.getInstance().toObservable(WithdrawTipsEvent::class.java)
            .compose(bindToLifecycle())
            .subscribe {
                withdrawTipsVisible = it.visible
                if (it.visible){
                    if (haveWelfare){
                        layout_withdraw_tips.visibility = View.VISIBLE
                    }
                }else{
                    layout_withdraw_tips.visibility = View.INVISIBLE
                }
            }

        mainViewModel.carveUpInfoResult.observe(this, Observer {
            when(it){
                is RequestResult.Success->{
                    it.data?.let {carveUpInfoStatus ->
                        carveUpInfoStatus.data?.let {carveUpInfo ->
                            if (carveUpInfo.showStatus == 1){
                                this.carveUpInfo = carveUpInfo
                                carveUpDialog.showImage(carveUpInfo.imgUrl)
                            }

                        }
                    }

                }
                else -> {}
            }
        })

        mainViewModel.carveUpCoinResult.observe(this, Observer {
            when(it){
                is RequestResult.Success->{
                    // A successful claim shows the awarded coin count in the image-ad dialog.
                    it.data.data?.let {carveUpCoinInfo ->
                        imageAdDialog.showCoin(carveUpCoinInfo.coinCount)
                    }

                }
                else -> {}
            }
        })
        // The observer is attached only with a welfare tab, but the request below is sent either
        // way.
        if (haveWelfare){
            observeAwardTips()
        }
        mainViewModel.getAwardTips()
        // After a 3-second delay the anti-fraud device id is read; it is also used later by task
        // reports. The channel report is sent once and the persisted flag blocks it on later
        // launches.
        asyncScope.launch {
            delay(3000)
            smDeviceId = SmAntiFraud.getDeviceId()
            if (!isReportChannel){

                otherViewModel.reportChannel(PostJsonBodyBuilder()
                    .add("major", hashMapOf(
                        "deviceId" to smDeviceId
                    )).build())
                isReportChannel = true
            }
        }

        mainViewModel.refreshData(mUserToken)

    }

    private fun setupTabs() {
        initBottomTabs()
        // Marks the video tip as seen on first launch; nothing else here reads it.
        if (!videoTips){
            videoTips = true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the storage permission result to a shared handler, which can call back into
        // onStoragePermissionNeverAskAgain.
        handleStoragePermissionResult(requestCode, grantResults)
    }


    /**
     * Opens the store page for a package; an empty name does nothing, and a launch failure, such
     * as no app that handles market URIs, is caught and only printed.
     */
    fun openMarket(packageName: String) {
        try {
            if (TextUtils.isEmpty(packageName)) return
            val uri: Uri = Uri.parse("market://details?id=$packageName")
            val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun observeUserData() {
        // The login prompt panel shows only for logged-out users and only when a welfare tab
        // exists.
        if (mUserToken.isNotEmpty()){
            layout_money_task.visibility = View.GONE
        }else{
            if (haveWelfare){
                layout_money_task.visibility = View.VISIBLE
            }
        }

        // A posted UserInfo means a login: hide the prompt, reload task progress and badges, and
        // refresh data with the new token.
        RxBus.getInstance().toObservable(UserInfo::class.java)
            .compose(loginLifecycle.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe {
                layout_money_task.visibility = View.GONE
                userInfo = it
                if (haveWelfare){
                    loadTaskSchedule()
                }
                loadUserTask()
                mainViewModel.refreshData(mUserToken)
            }

        // Logout returns to the first tab, clears the message badge, stops pending subscriptions
        // and zeroes task progress, then tells the video fragment to stop its task.
        RxBus.getInstance().toObservable(LogoutUser::class.java)
            .compose(loginLifecycle.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe {
                if (haveWelfare){
                    layout_money_task.visibility = View.VISIBLE
                }
                control.setSelect(0)
                vp_viewpager.setCurrentItem(0, false)
                userInfo = null
                // Badge index 3 exists only when at least five tabs were built.
                if (control.getItemCount() >= 5) {
                    control.setHasMessage(3, false)
                }
                if (disposableQ != null && disposableQ?.isDisposed == false){
                    disposableQ?.dispose()
                }
                if (disposableR != null && disposableR?.isDisposed == false){
                    disposableR?.dispose()
                }
                progressCount = 0
                if (haveWelfare){
                    setTaskLayerVisible(false)
                }
                RxBus.getInstance().post(KSFragment.KsTaskEvent(false))
            }

        loadUserTask()

        // "99+" sets the badge to 100, "0" hides it, and any other value is parsed as a number; a
        // null number gives 0.
        mainViewModel.unreadMessageResult.observe(this, Observer {
           when(it){
               is RequestResult.Success -> {
                   val unreadMessage = it.data
                   if (control.getItemCount() >= 5) {
                       control.setHasMessage(3, true)
                       if ((unreadMessage.data?.number == "99+")) {
                           control.setMessageNumber(3, 100)
                       } else {
                           if (unreadMessage.data?.number == "0") {
                               control.setHasMessage(3, false)
                           } else {
                               control.setMessageNumber(3, unreadMessage.data?.number?.toInt() ?: 0)
                           }
                       }
                   }
               }
               else -> {}
           }
        })
        // After a message is read, the unread count is fetched again.
        RxBus.getInstance().toObservable(MessageDetailActivity.MessageReadEvent::class.java)
            .compose(loginLifecycle.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe {
                loadUserTask()
            }
        otherViewModel.getAdInfo(PostJsonBodyBuilder()
            .add("major", majorSignImageAdParams).build())

        otherViewModel.adInfoResult.observe(this, Observer {  result ->

            when(result){
                is RequestResult.Success->{
                    // A non-empty ad list replaces the codes in both dialogs, in response order,
                    // before each loads its first ad; an empty or null list keeps the old codes.
                    val adList = result.data.data
                    if (!adList.isNullOrEmpty()){
                        imageAdDialog.adCodes.clear()
                        exitAppDialog.adCodes.clear()
                        adList.forEach {
                            imageAdDialog.adCodes.add(it.advertiserCode)
                            exitAppDialog.adCodes.add(it.advertiserCode)
                        }
                        imageAdDialog.loadAd(imageAdDialog.getAdCode())
                        exitAppDialog.loadAd(exitAppDialog.getAdCode())
                    }

                }
                else -> {}
            }
        })
    }

    /**
     * Unread counts are fetched only when logged in.
     */
    private fun loadUserTask() {
        if (mUserToken.isNotEmpty()){
            mainViewModel.getUnreadMessage(mUserToken)
        }
    }


    /**
     * Each JSON entry becomes one tab by its action: 2 is the icon-only welfare tab, 3 a text tab
     * with login and a one-second throttle, and 0, 1 and 4 plain text tabs. Entries with another
     * action add no tab. Each click selects the tab by its list index and moves the pager there
     * without animation.
     */
    private fun initBottomTabs() {
        val tabTypes: ArrayList<BottomGuidance> = Gson().fromJson(mainBottomTab,
            object : TypeToken<ArrayList<BottomGuidance>>() {}.type)


        val naviTabBar =  tab.custom()
        tabTypes.forEachIndexed { index, guidance ->
            when (guidance.action) {

                2 -> {
                    // The only place that turns the welfare flag on.
                    haveWelfare = true
                    val item = OnlyIconItemView(this)
                        .initialize(R.drawable.img_lucky_bag, R.drawable.img_locky_uncheck_bag)
                    item.addClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Opening the welfare tab needs a login; otherwise the login screen
                            // opens and the selection stays put.
                            if (mUserToken.isNotEmpty()){
                                control.setSelect(index)
                                vp_viewpager.setCurrentItem(index, false)
                            }else{
                                LoginActivity.start(this@MainActivity)
                            }
                        }
                    })
                    naviTabBar.addItem(item)
                }
                0, 1, 4 -> {
                    val item = OnlyTextTab(this, guidance.name)
                    item.layoutRoot.setOnClickListener {
                        control.setSelect(index)
                        vp_viewpager.setCurrentItem(index, false)
                    }
                    naviTabBar.addItem(item)
                }
                3 -> {
                    val item = OnlyTextTab(this, guidance.name)
                    // throttleFirst drops repeated taps within one second, so a double tap cannot
                    // open login twice.
                    item.layoutRoot.clicks().throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                            if (mUserToken.isNotEmpty()){
                                control.setSelect(index)
                                vp_viewpager.setCurrentItem(index, false)
                            }else{
                                LoginActivity.start(this@MainActivity)
                            }
                        }
                    naviTabBar.addItem(item)
                }
            }

        }
        control = naviTabBar
            .enableAnimateLayoutChanges()
            .build()


        vp_viewpager.adapter = MainPagerAdapter(supportFragmentManager, tabTypes.size,tabTypes)
        // A limit of 4 pages on each side keeps all five default pages alive from any position.
        vp_viewpager.offscreenPageLimit = 4
        vp_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Updates the floating panels for the new page. Logged in: the task layer shows only
            // on pages 0 and 1, with the task ready and a welfare tab. Logged out: the login
            // prompt shows only on page 0 with a welfare tab. The reward tips show only on page 0
            // with tips loaded, not hidden by event and with a welfare tab, and elsewhere are
            // INVISIBLE, which keeps their layout space.
            override fun onPageSelected(position: Int) {


                tabIndex = position
                if (mUserToken.isNotEmpty()){
                    if (tabIndex != 0 && tabIndex != 1){
                        layout_task_layer.visibility = View.GONE
                    }else{
                        if (isTaskReady && haveWelfare){
                            layout_task_layer.visibility = View.VISIBLE
                        }else{
                            layout_task_layer.visibility = View.GONE
                        }
                    }
                }else{
                    if (tabIndex == 0 && haveWelfare){
                        layout_money_task.visibility = View.VISIBLE
                    }else{
                        layout_money_task.visibility = View.GONE
                    }
                }


                if (position == 0){
                    if (!withdrawTipsList.isNullOrEmpty() && withdrawTipsVisible && haveWelfare){
                        layout_withdraw_tips.visibility = View.VISIBLE
                    }
                }else{
                    layout_withdraw_tips.visibility = View.INVISIBLE
                }


            }

        })


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back with request code 10001 runs the update check again.
        if (requestCode == 10001){
            checkUpdate()
        }

    }

    /**
     * Replaces the default back action; leaving happens only through the exit dialog's listener.
     */
    override fun onBackPressed() {
        exitAppDialog.showDialog()
    }

    override fun getStatusBarColor(): Int {
        return ContextCompat.getColor(this, R.color.color_transparent)
    }

    /**
     * Returns an empty string when the intent has no "ksurl" extra.
     */
    private fun getKsUrl(): String {
        return intent.getStringExtra("ksurl") ?: ""
    }

    /**
     * Overwrites the extra with an empty string, so later reads get "".
     */
    private fun clearKsUrl() {
        intent.putExtra("ksurl", "")
    }

    private fun checkNotifyPermission() {}

    override fun onResume() {
        super.onResume()
        // Runs on every resume but only fills the id while it is still empty.
        initDeviceId()
    }

    @SuppressLint("HardwareIds")
    private fun initDeviceId() {
        if (deviceId.isEmpty()) {
            val androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
            // A null or empty Android ID falls back to a random UUID, which the preference then
            // keeps for later launches.
            deviceId = if (androidId == null || androidId.isEmpty()) {
                UUID.randomUUID().toString()
            } else {
                androidId
            }
        }
    }

    /**
     * Each successful response appends its descriptions to withdrawTipsList and starts scrolling
     * when the list is non-empty; an error hides the tips.
     */
    private fun observeAwardTips() {
        mainViewModel.awardTipsResult.observe(this, Observer {  result ->
            when(result){
                is RequestResult.Success->{
                    result.data.data?.let { info ->
                        info.forEach {
                            withdrawTipsList.add(it.description)
                        }
                    }
                    if (!withdrawTipsList.isNullOrEmpty()){
                        atv_withdraw_tips.setTextList(withdrawTipsList)
                        atv_withdraw_tips.startAutoScroll()
                        layout_withdraw_tips.visibility = View.VISIBLE
                    }else{
                        layout_withdraw_tips.visibility = View.INVISIBLE
                    }
                }

                is RequestResult.Error ->{
                    result.exception
                    layout_withdraw_tips.visibility = View.INVISIBLE
                }

                else -> {}
            }


        })
    }

    /**
     * The listener is attached only the first time; confirming opens this app's system settings
     * page with request code 2000.
     */
    private fun showSettingsDialog() {
        if (settingDialog.getListener() == null) {
            settingDialog.setListener(object : PermissionSettingDialog.OnDialogClickListener {
                override fun onConfirm() {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.parse("package:$packageName")
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivityForResult(intent, 2000)
                }

                override fun cancel() {}
            })
        }
        settingDialog.showDialog()
    }

    fun onStoragePermissionGranted() {}

    /**
     * When storage permission is denied permanently, points the user to app settings.
     */
    fun onStoragePermissionNeverAskAgain() = showSettingsDialog()

    /**
     * Posts the event SplashActivity listens for once the main screen has started.
     */
    private fun postSplashEvent(){
        RxBus.getInstance().post(SplashActivity.SplashEvent())
    }

    private fun setClickListeners() {
        // Tapping the task layer jumps to tab 2, the welfare tab position in the default list.
        layout_task_layer.setOnClickListener {
            control.setSelect(2)
            vp_viewpager.setCurrentItem(2, false)
        }

        layout_money_task.setOnClickListener {
            LoginActivity.start(this)
        }

        // Opens the lottery page only when logged in. One package name uses its own page; others
        // pick the test or release page by BuildConfig.ISDEBUG. The stored device id is sent as
        // the deviceModel parameter.
        layout_withdraw_tips.setOnClickListener {
            if (packageName == "com.cylara.video") {
                if (mUserToken.isNotEmpty()){
                    DeepWebViewActivity.start(this, "抽奖",
                        "https://web.video-app.example/lottery_video?uToken=$mUserToken&deviceModel=$deviceId")
                }
            }else{
                if (mUserToken.isNotEmpty()){
                    if (BuildConfig.ISDEBUG){
                        DeepWebViewActivity.start(this, "抽奖",
                            "https://web.video-app.example/lotterytest/?uToken=$mUserToken&deviceModel=$deviceId")
                    }else{
                        DeepWebViewActivity.start(this, "抽奖",
                            "https://web.video-app.example/lottery?uToken=$mUserToken&deviceModel=$deviceId")
                    }

                }
            }

        }
        // Tapping a scrolling tip behaves like tapping the tips panel.
        atv_withdraw_tips.setOnItemClickListener(object : BaseScrollTextView.OnItemClickListener {
            override fun onItemClick(position: Int) {
                layout_withdraw_tips.performClick()
            }

        })

    }

    /**
     * Shows a "+N" label that moves up 30 dp over 600 ms and then turns invisible; each run starts
     * again from offset 0.
     */
    private fun showCoinFloat(coinText: String) {
        tv_task_coin.visibility = View.VISIBLE
        tv_task_coin.text = coinText
        val coinAnim = ObjectAnimator.ofFloat(tv_task_coin, "translationY", 0f,
            -DensityUtil.dp2px(30f).toFloat())
        coinAnim.duration = 600
        coinAnim.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                tv_task_coin.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        coinAnim.start()
    }

    /**
     * Showing is limited to tab 0. Hiding also clears the progress ring and the finished and total
     * counts, so onTaskProgress stops counting until a schedule sets them again.
     */
    private fun setTaskLayerVisible(isVisible: Boolean) {
        if (isVisible) {
            if (tabIndex == 0){
                layout_task_layer.visibility = View.VISIBLE
            }else{
                    layout_task_layer.visibility = View.GONE
            }

        } else {
            layout_task_layer.visibility = View.GONE
            cpb_task_progress.setProgress(0F)
            finishedCount = 0
            totalCount =  0
        }
    }

    private var finishedCount = 0
    private var totalCount =  0
    private var progressCount =  0
    /**
     * Each callback adds one step, and the ring shows progressCount / taskDistanceTime × 100. With
     * 60, 30 callbacks give 50%, and the 60th resets the count, adds one finished unit and reports
     * to the server. While finishedCount ≥ totalCount (including 0 and 0 before any schedule), it
     * only tells the video fragment to stop and returns.
     */
    override fun onTaskProgress(progress: Int, time: Long) {
        if (finishedCount >= totalCount){
            RxBus.getInstance().post(KSFragment.KsTaskEvent(false))
            return
        }
        progressCount++
        cpb_task_progress.setProgress((progressCount / taskDistanceTime) * 100)
        if (progressCount == taskDistanceTime.toInt()) {
            progressCount = 0
            finishedCount++
            majorReportParams.put("deviceId", smDeviceId)
            apiTask.reportTaskProgress(mUserToken, PostJsonBodyBuilder()
                .add("major", majorReportParams).build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : ApiObserver<TaskSchedule>() {
                    override fun onError(e: HException) {
                        isTaskReady = false
                    }

                    override fun onSuccess(data: TaskSchedule?) {
                        data?.let {
                            // The server's counts replace the local ones. With duration 3 and
                            // total 10, counting resumes at 3 of 10; when duration reaches total,
                            // the task stops and the layer hides. The coin float shows in both
                            // cases.
                            if (data.totalDuration > data.duration){
                                isTaskReady = true
                                finishedCount = data.duration
                                totalCount =  data.totalDuration
                                RxBus.getInstance().post(KSFragment.KsTaskEvent(true))
                                cpb_task_progress.setProgress(0F)

                            }else{
                                isTaskReady = false
                                RxBus.getInstance().post(KSFragment.KsTaskEvent(false))
                                setTaskLayerVisible(false)
                            }

                            showCoinFloat("+${data.coinCount}")
                        }
                    }

                })
        }
    }

    /**
     * Only for logged-in users. A finished schedule, where duration equals total, leaves the task
     * off. Otherwise it stores the counts that onTaskProgress compares, shows the layer and tells
     * the video fragment to start.
     */
    private fun loadTaskSchedule() {
        if (mUserToken.isNotEmpty()){
            apiTask.getTaskSchedule(mUserToken, PostJsonBodyBuilder()
                .add("major", majorTaskParams).build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : ApiObserver<TaskSchedule>() {

                    override fun onError(e: HException) {
                        isTaskReady = false
                    }

                    override fun onSuccess(data: TaskSchedule?) {
                        data?.let {
                            if (data.duration == data.totalDuration){
                                isTaskReady = false
                            }else{
                                isTaskReady = true
                                finishedCount = data.duration
                                totalCount =  data.totalDuration
                                // Always true inside this branch, so this shows the layer, limited
                                // to tab 0.
                                setTaskLayerVisible(data.duration != data.totalDuration)

                                RxBus.getInstance().post(KSFragment.KsTaskEvent(true))
                            }
                        }
                    }


                })
        }
    }




    override fun onDestroy() {
        super.onDestroy()
        if (disposableS != null && disposableS?.isDisposed == false){
            disposableS?.dispose()
        }
        if (disposableT != null && disposableT?.isDisposed == false){
            disposableT?.dispose()
        }
        // Clears the listener set in onCreate so the manager stops calling into this activity.
        TaskProgressManager.getInstance().setListener(null)
    }


    /**
     * Registers an update listener and starts a silent check unless one is already running. For
     * one package name, a "force" update goes through an UpdateEntity passed to update() and any
     * other type opens the tips dialog. Every other package always uses the UpdateEntity path,
     * with the force flag set from the type.
     */
    private fun checkUpdate() {
        val instance = UpdateManger.getInstance(this)
        instance.setUpdateListener(object : UpdateManger.UpdateListener {
            override fun onUpdate(upgradeAppBean: UpgradeAppBean) {
                if (packageName == "com.cylara.app"){
                    if (upgradeAppBean.updateData.type == "force") {
                        var updateEntity = UpdateEntity().apply {
                            downloadUrl =
                                upgradeAppBean.updateData.downlink
                            setHasUpdate(true)
                            setForce(upgradeAppBean.updateData.type == "force")
                            updateContent = upgradeAppBean.updateData.desc
                            versionName = upgradeAppBean.updateData.version
                        }
                        b_2
                            .h(this@MainActivity)
                            .b(upgradeAppBean.updateData.type != "force")
                            .a()
                            .update(updateEntity)

                    }else{
                        updateTipsDialog.showUpdate("是否升级到${upgradeAppBean.updateData.version}版本？",upgradeAppBean.updateData.desc)
                    }
                }else{

                    var updateEntity = UpdateEntity().apply {
                        downloadUrl =
                            upgradeAppBean.updateData.downlink
                        setHasUpdate(true)
                        setForce(upgradeAppBean.updateData.type == "force")
                        updateContent = upgradeAppBean.updateData.desc
                        versionName = upgradeAppBean.updateData.version
                    }
                    b_2
                        .h(this@MainActivity)
                        .b(upgradeAppBean.updateData.type != "force")
                        .a()
                        .update(updateEntity)
                }
            }

            override fun onNoUpdate() {

            }

            override fun onCheckComplete(success: Boolean, fromUser: Boolean) {


            }

        })
        if (!instance.isChecking()) {
            instance.check(false,this)
        }
    }

    /**
     * Posted to return to the first tab.
     */
    class TabSelectEvent

    /**
     * Posted to show or hide the reward tips panel.
     */
    class WithdrawTipsEvent(val visible: Boolean)

    class RefreshEvent
}
