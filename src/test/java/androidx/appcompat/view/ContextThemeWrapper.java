// Test host only: Glide's DrawableDecoderCompat names this AppCompat class; the JVM's verifier must load it before Glide
// can catch the missing AppCompat and fall back to the framework (as ART does). No registry here serves AppCompat.
package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, 0);
    }
}
