// Stand-in for AppCompat's ContextThemeWrapper (AppCompat is not on the class path): Glide's DrawableDecoderCompat
// names this class, and the JVM's verifier must load it before Glide can show a placeholder; without the rest of
// AppCompat, Glide then falls back to the framework's drawables.
package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, theme);
    }
}
