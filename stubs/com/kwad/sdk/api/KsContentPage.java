// Stand-in for the Kuaishou content SDK (not served by any registry): a content page, here a blank fragment whose
// arguments tell which position ("posId") and push URL ("pushUrl") it shows.
package com.kwad.sdk.api;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class KsContentPage {
    private final Fragment fragment = new Fragment();

    KsContentPage(KsScene scene, String pushUrl) {
        Bundle args = new Bundle();
        args.putLong("posId", scene.posId);
        args.putString("pushUrl", pushUrl);
        fragment.setArguments(args);
    }

    public Fragment getFragment() {
        return fragment;
    }
}
