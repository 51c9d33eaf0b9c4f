/*
 * Hosts the KsAdSDK content page for one position id. newInstance stores posId in the arguments.
 * onCreate builds a KsScene from that id, loads the content page and places its fragment into
 * R.id.container. onCreateView inflates the layout that holds that container.
 */
package com.pridador.video.ks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.base.ui.BaseFragment
import com.cylara.app.R
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsScene

/** The Kuaishou content page of one ad position, hosted as a child fragment. */
class KSFragment : BaseFragment() {

    companion object {
        fun newInstance(posId: Long): Fragment {
            val fragment = KSFragment()
            fragment.arguments = Bundle().apply { putLong("posId", posId) }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added once; a restored or re-attached fragment keeps its child page.
        if (savedInstanceState == null) {
            // requireArguments throws if the fragment was created without newInstance.
            val scene = KsScene.Builder(requireArguments().getLong("posId")).build()
            val contentPage = KsAdSDK.getLoadManager().loadContentPage(scene)
            // commitAllowingStateLoss lets the transaction run even after state is saved. The
            // child's view attaches once onCreateView has inflated R.id.container.
            childFragmentManager.beginTransaction().replace(R.id.container, contentPage.fragment)
                .commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ks_page, container, false)
    }

    class KsTaskEvent(val enabled: Boolean)
}
