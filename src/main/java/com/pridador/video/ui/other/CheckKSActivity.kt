/*
 * Shows a list of test videos fetched from VideoApi and, when a row is tapped, opens KSActivity
 * with a push URL built from that video's external id. onCreate sets up the RecyclerView, then
 * subscribes to getTestKsVideoList on the IO scheduler and receives the result on the main thread.
 * There a KsVideoAdapter over the returned list is attached. Each row binds its name and a
 * VideoClickListener, which hands the URL to KSActivity.KsLauncher.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.video.R
import com.pridador.video.bean.TestKsVideo
import common.core.net.ResultCallback as HttpObserver
import common.core.net.ServiceLocator as ServiceFactory
import support.app.video.api.VideoApi
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class CheckKSActivity : BaseActivity() {

    /**
     * Created on first access, which happens in onCreate when the request is made.
     */
    private val api by lazy {
        ServiceFactory.create(VideoApi::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_ks)
        val ksVideoList = findViewById<RecyclerView>(R.id.layout_ks_list)
        ksVideoList.layoutManager = LinearLayoutManager(this)

        api.getTestKsVideoList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : HttpObserver<ArrayList<TestKsVideo>>() {
                    // Runs on the main thread because of observeOn, so the adapter can be set
                    // here; a null list leaves the RecyclerView without an adapter.
                    override fun onSuccess(t: ArrayList<TestKsVideo>?) {
                        t?.let {
                            val adapter = KsVideoAdapter(this@CheckKSActivity, t)
                            findViewById<RecyclerView>(R.id.layout_ks_list).adapter = adapter
                        }
                    }

                    override fun onError(e: HException) {
                    }
                })
    }

    class KsVideoAdapter(val context: Context, private val data: ArrayList<TestKsVideo>) : RecyclerView.Adapter<KsVideoAdapter.VideoViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_test_ks, parent, false)
            return VideoViewHolder(view)
        }

        /**
         * A new listener is set on every bind because recycled row views are reused for other
         * positions, so a tap maps to the item currently shown in that row.
         */
        override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
            val ksVideo = data[position]
            holder.itemView.apply {
                findViewById<TextView>(R.id.tv_ks_name).text = ksVideo.name
                setOnClickListener(VideoClickListener(this, ksVideo))
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        class VideoClickListener(private val view: View, private val data: TestKsVideo) : View.OnClickListener {
            override fun onClick(v: View?) {
                // Deep link that opens the Kuaishou content page for this video's external id
                val url = "kscu://recommend/?push={\"photoIdList\":[${data.externalId}]}"
                KSActivity.KsLauncher.launch(view.context, url)
            }
        }

    }

}
