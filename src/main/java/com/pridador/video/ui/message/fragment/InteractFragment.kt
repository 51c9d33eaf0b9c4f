/*
 * Shows a paged list of interaction items in a RecyclerView inside a SpringView that only loads
 * more from its footer, backed by MessageViewModel. initViews, run from onViewCreated, sets up the
 * list and registers the result observers. loadData installs the load-more and retry listeners,
 * subscribes to the RxBus events and requests the first page. Each successful page advances
 * pageIndex and recomputes hasMore against the reported total. Deleting an item goes through the
 * same view model, with the row position kept in selectedPosition until the result arrives.
 */
package com.pridador.video.ui.message.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.http.HttpBaseModel
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.InteractData
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.message.MessageDetailActivity
import com.pridador.video.ui.message.viewmodel.MessageViewModel
import lib.common.base.widget.toast.ToastHelper
import app.core.base.ui.BaseFragment2
import app.core.base.bus.RxBus
import app.core.video.ui.widget.LoadMoreFooter
import com.app.video.ui.base.model.RequestResult as ApiResult
import shared.kit.video.ui.message.adapter.InteractAdapter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

class InteractFragment : BaseFragment2() {
    private lateinit var adapter : InteractAdapter
    private lateinit var userInfoDisposable: Disposable
    private lateinit var logoutDisposable: Disposable
    /**
     * Set from each page result; onLoadmore requests nothing while it is false.
     */
    private var hasMore = false
    private var initialized = false
    private val userPreference = Preference("userToken", "", "userInfo")
    /**
     * Token sent with every fetch and delete request, read and written through the Preference
     * delegate above.
     */
    private var mUserToken: String by userPreference
    /**
     * Page number of the next request; starts at 1 and only advances after a successful response
     * that carries data.
     */
    private var pageIndex = 1
    private var pageSize = 50
    /**
     * Row of the last item whose action was triggered, read when the delete result arrives; -1
     * until the first action.
     */
    private var selectedPosition = -1

    private val viewModel: MessageViewModel by viewModels()

    private fun observeViewModel() {
        viewModel.interactResult().observe(viewLifecycleOwner, object : Observer<ApiResult<HttpBaseModel<InteractData>>> {
            override fun onChanged(result: ApiResult<HttpBaseModel<InteractData>>) {
                // Ends the footer loading animation for every result, success or failure.
                requireView().findViewById<SpringView>(R.id.sv_interact_refresh).onFinishFreshAndLoad()
                if (result is ApiResult.Success) {
                    result.data.data?.let {
                        // The first non-null page creates the adapter and chooses between the
                        // empty and content states; later pages are appended.
                        if (!::adapter.isInitialized) {
                            adapter = InteractAdapter(requireContext(), it.list)
                            adapter.setOnActionListener(object : InteractAdapter.OnActionListener {
                                override fun onAction(id: Int, position: Int) {
                                    selectedPosition = position
                                    // The map is shared across deletes, so it is cleared to leave
                                    // only the current pushId in the body.
                                    majorDelParams.clear()
                                    majorDelParams["pushId"] = id
                                    val body = PostJsonBodyBuilder()
                                        .add("major", majorDelParams)
                                        .build()
                                    viewModel.deleteInteract(mUserToken, body)
                                }
                            })
                            requireView().findViewById<RecyclerView>(R.id.rv_interact).setAdapter(adapter)
                            if (it.list.isEmpty()) {
                                requireView().findViewById<MultiStateView>(R.id.multi_state_view_interact).viewState = MultiStateView.ViewState.EMPTY
                            } else {
                                requireView().findViewById<MultiStateView>(R.id.multi_state_view_interact).viewState = MultiStateView.ViewState.CONTENT
                            }
                        } else {
                            // An empty later page turns the load-more footer off; hasMore is still
                            // recomputed from the total below.
                            if (it.list.isEmpty()) {
                                hasMore = false
                                requireView().findViewById<SpringView>(R.id.sv_interact_refresh).getFooter(LoadMoreFooter::class.java)
                                    .enabled = false
                            }
                            adapter.addData(it.list)
                        }
                        pageIndex++
                        val size = if (::adapter.isInitialized) adapter.getItems()?.size ?: 0 else 0
                        // Example: with number 120 and pageSize 50, the list holds 50 and then 100
                        // items, both below 120, so loading continues; after the third page it
                        // holds 120, which is not below 120, so hasMore becomes false and the
                        // footer is disabled.
                        if (size < it.number.toInt()) {
                            hasMore = true
                        } else {
                            hasMore = false
                            requireView().findViewById<SpringView>(R.id.sv_interact_refresh).getFooter(LoadMoreFooter::class.java)
                                .enabled = false
                        }
                    }
                }
                if (result is ApiResult.Error) {
                    // Only a failure before any page has loaded replaces the list with the error
                    // view; a failed later page leaves the loaded items visible.
                    if (pageIndex == 1) {
                        requireView().findViewById<MultiStateView>(R.id.multi_state_view_interact).viewState = MultiStateView.ViewState.ERROR
                    }
                }
            }
        })
        viewModel.deleteResult().observe(viewLifecycleOwner, object : Observer<ApiResult<HttpBaseModel<Any>>> {
            override fun onChanged(result: ApiResult<HttpBaseModel<Any>>) {
                if (result is ApiResult.Success) {
                    if (::adapter.isInitialized) {
                        // Uses the position stored when the action was triggered, so the result
                        // applies to the most recently acted-on row.
                        adapter.updateItem(selectedPosition)
                    }
                    // Posted only after a successful delete, never on failure.
                    RxBus.getInstance().post(MessageDetailActivity.MessageReadEvent())
                }
                if (result is ApiResult.Error) {
                    val e = result.exception
                    ToastHelper.show(requireContext(), e?.message.toString())
                }
            }
        })
    }

    /**
     * Sets up a vertical list with only the load-more footer enabled, then registers the result
     * observers tied to the view lifecycle.
     */
    private fun initViews() {
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rv_interact).layoutManager = layoutManager
        requireView().findViewById<SpringView>(R.id.sv_interact_refresh).run {
            setEnableHeader(false)
            setFooter(LoadMoreFooter())
        }
        observeViewModel()
    }

    /**
     * Seeds majorParams with the current pageIndex and pageSize before the first request; the
     * retry button later resends that same map.
     */
    override fun loadData() {
        initialized = true
        requireView().findViewById<SpringView>(R.id.sv_interact_refresh).setListener(object : SpringView.OnFreshListener {
            // Loads the next page while more items are available
            override fun onLoadmore() {
                if (hasMore) {
                    // Writes the requested page into the shared map, which the retry button also
                    // resends.
                    majorParams["pageIndex"] = pageIndex
                    majorParams["pageSize"] = pageSize
                    val body = PostJsonBodyBuilder()
                        .add("major", majorParams)
                        .build()
                    viewModel.fetchInteract(mUserToken, body)
                }
            }

            override fun onRefresh() {
            }
        })
        // The retry button lives inside the error state view; the ?. calls skip wiring when that
        // view or button is absent.
        requireView().findViewById<MultiStateView>(R.id.multi_state_view_interact).getView(MultiStateView.ViewState.ERROR)?.findViewById<RoundBackGround>(R.id.retry)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<MultiStateView>(R.id.multi_state_view_interact).viewState = MultiStateView.ViewState.LOADING
                // Resends majorParams as last written, and pageIndex does not advance on failure,
                // so a retry repeats the page that failed.
                viewModel.fetchInteract(mUserToken, PostJsonBodyBuilder().add("major", majorParams).build())
            }
        })
        logoutDisposable = RxBus.getInstance().toObservable(LogoutUser::class.java)
            .subscribe(object : Consumer<LogoutUser> {
                override fun accept(t: LogoutUser) {
                    // On logout the loaded rows are dropped; the adapter exists only after the
                    // first page has arrived.
                    if (::adapter.isInitialized) {
                        adapter.clearItems()
                    }
                }
            })
        userInfoDisposable = RxBus.getInstance().toObservable(UserInfo::class.java)
            .subscribe(UserInfoConsumer)
        majorParams["pageIndex"] = pageIndex
        majorParams["pageSize"] = pageSize

        viewModel.fetchInteract(mUserToken, PostJsonBodyBuilder()
            .add("major", majorParams)
            .build())
    }

    companion object {
        fun create(): InteractFragment {
            return InteractFragment()
        }
    }

    /**
     * Paging body shared by the first fetch, load-more and retry; created on first use.
     */
    private val majorParams: HashMap<String,Any> by lazy {
        HashMap<String,Any>()
    }

    private val majorDelParams: HashMap<String,Any> by lazy {
        HashMap<String,Any>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_interact, container, false)
    }

    /**
     * The disposables exist only once loadData has run, hence the isInitialized checks before
     * unregistering.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::userInfoDisposable.isInitialized) RxBus.getInstance().unregister(userInfoDisposable)
        if (::logoutDisposable.isInitialized) RxBus.getInstance().unregister(logoutDisposable)
    }

    /**
     * Builds the list and observers once the view exists, since both look up views with
     * requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
