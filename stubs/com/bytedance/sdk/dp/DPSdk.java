// Stand-in for the Pangle content SDK (DPSdk, not served by any registry): makes the video feed widget, a blank page that reports play / pause and swipes.
package com.bytedance.sdk.dp;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class DPSdk {
    private static final Factory factory = new Factory();

    public static Factory factory() {
        return factory;
    }

    public static class Factory {
        public IDPWidget createDraw(DPWidgetDrawParams params) {
            DrawFragment fragment = new DrawFragment();
            fragment.listener = params.listener;
            return () -> fragment;
        }
    }

    /** Blank feed page: "plays" while resumed, so the listener hears play on resume and pause on pause. */
    public static class DrawFragment extends Fragment {
        IDPDrawListener listener;

        @Override
        public void onResume() {
            super.onResume();
            // a page restored by the fragment manager has no listener
            if (listener != null) listener.onDPVideoPlay(new HashMap<>());
        }

        @Override
        public void onPause() {
            super.onPause();
            if (listener != null) listener.onDPVideoPause(new HashMap<>());
        }

        /** The user swipes to the video at [position] of the feed. */
        public void swipeTo(int position) {
            if (listener != null) listener.onDPPageChange(position, new HashMap<>());
        }
    }
}
