/*
 * Holds the attached view and a bag of subscriptions. From construction, it listens for
 * session-expired bus events on the main thread and forwards them to the view. Detaching nulls the
 * view and clears every subscription.
 */
package uae.unilabs.base

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.SessionExpiredEvent

abstract class BasePresenter<V : BaseContract.View> : BaseContract.Presenter<V> {

    var view: V? = null
        protected set
    protected val disposables = CompositeDisposable()

    init {
        RxBus.listen(SessionExpiredEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleSessionExpiredEvent() }
                .addTo(disposables)
    }

    override fun attachView(v: V) {
        view = v
    }

    override fun detachView() {
        view = null
        // After this, the session-expired listener from init is gone for this instance.
        disposables.clear()
    }

    override fun handleSessionExpiredEvent() {
        view?.onSessionExpired()
    }
}
