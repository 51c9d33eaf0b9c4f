/*
 * Hosts a content page fragment loaded through KsAdSDK from a push URL passed in the "ks_id"
 * extra. onCreate builds the KsScene first, because loadContentPage hands it to
 * loadContentPageByPush.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsContentPage
import com.kwad.sdk.api.KsScene
import com.cylara.app.R

class KSActivity : FragmentActivity() {

    private var scene: KsScene? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ks)

        scene = KsScene.Builder(5318000009L).build()
        loadContentPage()
    }

    private fun loadContentPage() {
        val url = intent.getStringExtra("ks_id");
        val loadManager = KsAdSDK.getLoadManager()
        // The !! turns a null load manager into a NullPointerException here.
        val contentPage: KsContentPage = loadManager!!.loadContentPageByPush(scene, url)
        val fragment = contentPage.fragment
        // commitAllowingStateLoss lets the replace go through even after the activity's state has
        // been saved, instead of throwing.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
                .commitAllowingStateLoss()
    }

    companion object KsLauncher {
        fun launch(context: Context, url: String) {
            val intent = Intent(context, KSActivity::class.java)
            intent.putExtra("ks_id", url)
            context.startActivity(intent)
        }
    }
}
