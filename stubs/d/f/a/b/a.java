// Stand-in for RxBinding's click binding under the name the app uses: hands on to rxbinding4.
package d.f.a.b;

import android.view.View;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.core.Observable;
import kotlin.Unit;

public final class a {
    public static Observable<Unit> a(View view) {
        return RxView.clicks(view);
    }
}
