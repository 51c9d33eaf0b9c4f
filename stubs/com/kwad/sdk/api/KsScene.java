// Stand-in for the Kuaishou ad SDK (not served by any registry): an ad / content position.
package com.kwad.sdk.api;

public class KsScene {

    public static class Builder {
        public Builder(long posId) {
        }

        public KsScene build() {
            return new KsScene();
        }
    }
}
