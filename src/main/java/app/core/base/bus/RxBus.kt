/*
 * One process-wide PublishSubject lets any code post an object and lets subscribers receive the
 * objects of a chosen class. A post reaches only the subscribers present at that moment, and
 * nothing is replayed.
 */
package app.core.base.bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * App-wide event bus: every posted event goes to the subscribers of its type.
 */
class RxBus private constructor() {

    /**
     * toSerialized lets post be called from several threads without breaking the subject's call
     * ordering.
     */
    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) {
        bus.onNext(event)
    }

    /**
     * ofType also passes instances of subclasses of type.
     */
    fun <T : Any> toObservable(type: Class<T>): Observable<T> = bus.ofType(type)

    fun hasObservers(): Boolean = bus.hasObservers()

    fun unregister(disposable: Disposable) {
        disposable.dispose()
    }

    companion object {
        private val instance = RxBus()

        @JvmStatic
        fun getInstance(): RxBus = instance
    }
}
