// Stand-in for the Kuaishou content SDK (not served by any registry): a content page, here a blank fragment.
package com.kwad.sdk.api;

import androidx.fragment.app.Fragment;

public class KsContentPage {
    private final Fragment fragment = new Fragment();

    public Fragment getFragment() {
        return fragment;
    }
}
