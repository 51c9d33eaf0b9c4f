// Stand-in for the Pangle content SDK (DPSdk, not served by any registry): a content widget shown as a fragment.
package com.bytedance.sdk.dp;

import androidx.fragment.app.Fragment;

public interface IDPWidget {
    Fragment getFragment();
}
