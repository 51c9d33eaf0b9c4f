/*
 * Shows the signed-in user's own videos in a three-column grid, loaded page by page from the user
 * API with the stored token and auid. initData wires the footer pull, the retry and open-camera
 * buttons on the state views, and two bus subscriptions that reload after an upload or drop a
 * deleted video. Every request is built in the shared major map, wrapped by toJsonBody, run on the
 * io scheduler and handed to an observer class on the main thread. loadPage keeps pageIndex and
 * the last shown videoId as its cursor, while openAlbum is reached only after the storage
 * permissions pass.
 */
package com.pridador.video.ui.my.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.gson.Gson
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.video.bean.MyProductionList
import com.pridador.video.bean.UserInfo
import com.pridador.video.db.VideoDataBase
import com.pridador.video.db.instance
import com.pridador.video.ui.my.adapter.MyProductAdapter
import com.pridador.video.ui.other.PlayVideoActivity
import com.pridador.video.ui.other.UploadVideoActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_my_product_list.*
import app.core.base.bus.RxBus
import app.core.base.ui.BaseFragment
import common.core.net.RequestBody as JsonBody
import common.core.net.ServiceLocator
import app.core.video.api.ApiService
import app.core.video.api.UserApi
import app.core.video.db.VideoDao
import lib.core.video.ui.my.product.DatabaseSource
import lib.core.video.ui.my.product.DbLoadObserver
import lib.core.video.ui.my.product.LoadPageObserver
import lib.core.video.ui.my.product.PermissionCallback
import lib.core.video.ui.my.product.Permissions
import lib.core.video.ui.my.product.SendVideoObserver
import lib.core.video.ui.my.product.UploadedObserver
import app.core.video.ui.widget.GridSpacingDecoration
import com.app.video.ui.dialog.PermissionSettingDialog as SettingDialog
import app.core.video.ui.widget.LoadMoreFooter as SpringFooter
import app.core.video.ui.widget.scroll.ScrollSupport
import permissions.dispatcher.PermissionUtils

/**
 * Implements ScrollSupport.ScrollableChild so a scroll helper can reach the grid through
 * getScrollableView.
 */
class MyProductFragment : BaseFragment(), ScrollSupport.ScrollableChild {

    /**
     * Values read through Preference under the "userInfo" name, each with the default given here
     * when nothing is stored.
     */
    private val mUserToken: String by Preference("userToken", "", "userInfo")
    private val mUserAuid: Long by Preference("userAuid", -1L, "userInfo")
    private val mUserInfo: String by Preference("userInfo", "", "userInfo")

    override fun getScrollableView(): View {
        // Valid only after onCreateView has assigned recyclerView; before that, or once it is
        // null, the !! throws.
        return recyclerView!!
    }

    private val api: UserApi by lazy { ServiceLocator.create(UserApi::class.java) }

    /**
     * One parameter map shared by loadPage, the upload handler and sendVideoAction; each clears it
     * first so no keys from an earlier request leak in, and toJsonBody serializes it at once, so
     * reuse after the call is harmless.
     */
    private val major: HashMap<String, Any> by lazy { HashMap<String, Any>() }

    var userId: Long = 0
    var adapter: MyProductAdapter? = null
    var pageSize = 20
    /**
     * Starts at 0, which loadPage treats the same as having no adapter: a first-page load.
     */
    var pageIndex = 0

    val mVideoDao: VideoDao by lazy {
        val context = requireContext()
        // Double-checked creation of the shared "VideoDB" Room database; requireContext makes the
        // first access throw if the fragment is not attached.
        if (VideoDataBase.instance == null) {
            synchronized(VideoDataBase::class) {
                if (VideoDataBase.instance == null) {
                    VideoDataBase.instance =
                        Room.databaseBuilder(context, VideoDataBase::class.java, "VideoDB").build()
                }
            }
        }
        VideoDataBase.instance!!.videoDao()
    }
    private val commonApi: ApiService by lazy { ServiceLocator.create(ApiService::class.java) }
    private val settingDialog: SettingDialog by lazy { SettingDialog(requireContext()) }

    var recyclerView: RecyclerView? = null
    private var uploadDisposable: Disposable? = null
    private var playDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_my_product_list, container, false)
        recyclerView = view.findViewById(R.id.rv_my_List)
        return view
    }

    override fun initData() {
        sv_my_product_refresh.apply {
            // The header is disabled in onViewCreated, so only the footer pull triggers onLoadmore(), which
            // loads the next page.
            setListener(object : SpringView.OnFreshListener {
                override fun onLoadmore() {
                    loadPage()
                }

                override fun onRefresh() {
                }

            })
        }
        multi_state_view.run {
            getView(MultiStateView.ViewState.ERROR)?.run {
                findViewById<RoundBackGround>(R.id.retry)?.setOnClickListener {
                    // Retry shows the loading state again before asking for the page.
                    multi_state_view.setViewState(MultiStateView.ViewState.LOADING)
                    loadPage()
                }
            }
            getView(MultiStateView.ViewState.EMPTY)?.run {
                findViewById<LinearLayout>(R.id.layout_open_camera)?.setOnClickListener {
                    // Request code 3 must match the branch in onRequestPermissionsResult.
                    val permissions = Permissions.required
                    if (PermissionUtils.hasSelfPermissions(requireActivity(), *permissions)) {
                        openAlbum()
                    } else {
                        requestPermissions(permissions, 3)
                    }
                }
            }
        }
        loadPage()
        // A finished upload reloads the first page
        uploadDisposable = RxBus.getInstance().toObservable(UploadVideoActivity.UploadedEvent::class.java).subscribe {
            // Same first-page request as loadPage with no adapter (pageIndex 1, videoId 0), but
            // the reply goes to UploadedObserver rather than LoadPageObserver.
            major.clear()
            pageIndex = 1
            major["videoId"] = 0
            major["auid"] = mUserAuid
            major["pageIndex"] = pageIndex
            major["pageSize"] = pageSize
            api.getMyProductions(mUserToken, major.toJsonBody()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(UploadedObserver(this))
        }
        // A video removed elsewhere is dropped from the list
        playDisposable = RxBus.getInstance().toObservable(PlayVideoActivity.DeleteVideoEvent::class.java).subscribe { event ->
            adapter?.run {
                // The event id is turned into an Int before it is compared with each item's
                // videoId; an id not in the list leaves the list unchanged.
                val position = mList.indexOfFirst { it.videoId == event.videoId.toInt() }
                if (position != -1) {
                    removeItem(position)
                }
                // Checked even when nothing was removed, so an already empty list also ends in the
                // empty state.
                if (mList.isEmpty()) {
                    multi_state_view.setViewState(MultiStateView.ViewState.EMPTY)
                }
            }
        }
    }


    fun loadPage() {
        major.clear()
        // Example: the first call sends pageIndex 1 with videoId 0; once the adapter holds 20
        // items the next call sends pageIndex 2 with the videoId of the 20th item as the cursor.
        if (adapter == null || pageIndex == 0) {
            pageIndex = 1
            major["videoId"] = 0
        } else {
            pageIndex += 1
            // Needs a non-empty list whenever the adapter exists; with an empty one, size - 1 is
            // -1 and the lookup throws.
            val lastVideo = adapter?.mList!![adapter?.mList?.size!! - 1]
            major["videoId"] = lastVideo.videoId
        }

        major["auid"] = mUserAuid
        major["pageIndex"] = pageIndex
        major["pageSize"] = pageSize
        // The request runs on the io thread and its result arrives on the main thread;
        // bindToLifecycle ends the subscription with the fragment's lifecycle.
        api.getMyProductions(mUserToken, major.toJsonBody()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(LoadPageObserver(this))
    }


    fun openAlbum() {
        // The DatabaseSource work runs on the io scheduler and DbLoadObserver receives its result
        // on the main thread.
        Observable.create(DatabaseSource(this))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(DbLoadObserver(this))

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = GridLayoutManager(requireContext(), 3)
        recyclerView?.layoutManager = manager
        recyclerView?.addItemDecoration(GridSpacingDecoration())
        sv_my_product_refresh.run {
            // With the header off, only the footer pull can trigger loading.
            setEnableHeader(false)
            setFooter(SpringFooter())
        }
    }

    override fun onResume() {
        val userInfoString = mUserInfo
        // The stored user JSON is parsed again on each resume; when it yields no object, userId
        // falls back to 0.
        val userInfo = Gson().fromJson(userInfoString, UserInfo::class.java)
        userId = userInfo?.userId ?: 0
        super.onResume()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The bus subscriptions are not bound to the lifecycle like the API calls, so they are
        // disposed here to stop handlers from touching the views after they are destroyed.
        uploadDisposable?.run {
            if (!isDisposed) {
                dispose()
            }
        }
        playDisposable?.run {
            if (!isDisposed) {
                dispose()
            }
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            3 -> {
                // On denial the settings dialog appears only when no required permission may still
                // show a rationale; if any can, nothing is shown.
                if (!PermissionUtils.verifyPermissions(*grantResults)) {
                    // No rationale left to show: the permission was denied for good
                    if (Permissions.required.none { shouldShowRequestPermissionRationale(it) }) {
                        // The listener is attached once and then kept for later denials.
                        if (settingDialog.getListener() == null) {
                            settingDialog.setListener(PermissionCallback(this))
                        }
                        settingDialog.showDialog()
                    }
                } else {
                    // All grants passed, so the flow goes on as it would have from the open-camera
                    // click.
                    openAlbum()
                }
            }
        }
    }


    companion object {
        @JvmStatic
        fun sendVideoAction(fragment: MyProductFragment, product: MyProductionList,
                            localVideoIndex: Int, action: Int) {
            // Static entry point that uses the fragment's private map, token and api; only videoId
            // and action are sent, and localVideoIndex is passed on to SendVideoObserver with the
            // action.
            fragment.major.clear()
            fragment.major["videoId"] = product.videoId
            fragment.major["action"] = action

            fragment.api
                .updateVideoStatus(fragment.mUserToken, fragment.major.toJsonBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindToLifecycle())
                .subscribe(SendVideoObserver(fragment, action, localVideoIndex))
        }
    }
}

/** Wraps the params under "major" and serializes them into a JSON request body. */
private fun HashMap<String, Any>.toJsonBody(): JsonBody {
    // Example: a map {auid=5, pageIndex=1} becomes the JSON {"major":{"auid":5,"pageIndex":1}}.
    val body = HashMap<String, Any>()
    body["major"] = this
    val content = Gson().toJson(body)
    return JsonBody(content, null)
}
