// Stand-in for the XLX voice-read ad SDK (not served by any registry): SDK start-up.
package com.xlx.speech.voicereadsdk.entrance;

import android.content.Context;

import com.xlx.speech.voicereadsdk.bean.VoiceConfig;

public class SpeechVoiceSdk {

    public static void init(Context context, VoiceConfig config) {
        // nothing to start: the stand-in serves no ads
    }
}
