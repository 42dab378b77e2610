/*
 * Routes app events by type. Selected-exam, schedule-exam and background events go to
 * BehaviorSubjects, which replay their latest value to new subscribers. All other events pass
 * through a PublishSubject that reaches only current subscribers.
 */
package uae.unilabs.data.local.rx

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import uae.unilabs.data.local.rx.events.BackgroundEvent
import uae.unilabs.data.local.rx.events.ScheduleExamEvent
import uae.unilabs.data.local.rx.events.SelectedExamEvent

object RxBus {
    private val publisher = PublishSubject.create<Any>()
    private val scheduleExamSubject = BehaviorSubject.create<ScheduleExamEvent>()
    private val selectedExamSubject = BehaviorSubject.create<SelectedExamEvent>()
    private val ignoreUnlockScreenSubject = BehaviorSubject.create<BackgroundEvent>()

    fun publish(event: Any) {
        when(event) {
            is SelectedExamEvent -> selectedExamSubject.onNext(event)
            is ScheduleExamEvent -> scheduleExamSubject.onNext(event)
            is BackgroundEvent -> ignoreUnlockScreenSubject.onNext(event)
            else -> publisher.onNext(event)
        }
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = when {
        // isAssignableFrom also matches supertypes, so listen(Any::class.java) returns the
        // selected-exam stream.
        eventType.isAssignableFrom(SelectedExamEvent::class.java) -> selectedExamSubject.ofType(eventType)
        eventType.isAssignableFrom(ScheduleExamEvent::class.java) -> scheduleExamSubject.ofType(eventType)
        else -> publisher.ofType(eventType)
    }

    /**
     * Background events are read here, since listen does not route to their subject.
     */
    fun observeBackgroundEvents(): BehaviorSubject<BackgroundEvent> = ignoreUnlockScreenSubject
}
