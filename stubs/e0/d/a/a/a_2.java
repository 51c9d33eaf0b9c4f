// Stand-in for RxBinding's view-click observable under the name the app uses: hands on to rxbinding4.
package e0.d.a.a;

import android.view.View;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import kotlin.Unit;

public final class a_2 extends Observable<Unit> {
    private final View view;

    public a_2(View view) {
        this.view = view;
    }

    @Override
    protected void subscribeActual(Observer<? super Unit> observer) {
        RxView.clicks(view).subscribe(observer);
    }
}
