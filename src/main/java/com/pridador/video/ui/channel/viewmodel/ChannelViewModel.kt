/*
 * Fetches the top tab list through MainApi and exposes it as read-only LiveData. requestTopTabs
 * hands each new call to the imported load extension, with topTabs as the target.
 */
package com.pridador.video.ui.channel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.shared.video.api.MainApi
import com.app.video.ui.base.model.RequestResult
import com.app.video.ui.base.model.load
import com.pridador.http.HttpBaseModel
import com.pridador.video.bean.MainTopTab
import common.core.net.ServiceLocator

class ChannelViewModel : ViewModel() {

    /**
     * Created on first use, through the ServiceLocator.
     */
    private val api: MainApi by lazy { ServiceLocator.create(MainApi::class.java) }

    private val topTabs = MutableLiveData<RequestResult<HttpBaseModel<ArrayList<MainTopTab>>>>()

    fun requestTopTabs() {
        topTabs.load(api.getTopTabs())
    }

    fun topTabsLiveData(): LiveData<RequestResult<HttpBaseModel<ArrayList<MainTopTab>>>> = topTabs
}
