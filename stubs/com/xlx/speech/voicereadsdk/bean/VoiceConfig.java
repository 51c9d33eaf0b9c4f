// Stand-in for the XLX voice-read ad SDK (not served by any registry): SDK options.
package com.xlx.speech.voicereadsdk.bean;

public class VoiceConfig {

    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder appSecret(String appSecret) {
            return this;
        }

        public Builder showToast(boolean show) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder showLoadingView(boolean show) {
            return this;
        }

        public VoiceConfig build() {
            return new VoiceConfig();
        }
    }
}
