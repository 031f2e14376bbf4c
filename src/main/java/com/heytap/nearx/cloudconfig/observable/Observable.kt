/*
 * Implements a small push-based observable that keeps its subscribers in a copy-on-write list.
 * notifyNext and notifyError push values and errors to all subscribers, and each subscription
 * returns a Disposable that removes its subscriber. subscribeOn, observeOn and map each return a
 * new Observable whose onSubscribe hook subscribes a wrapping callback to this one, so every
 * downstream subscription also subscribes upstream. When a derived observable empties or is
 * cleared, its onUnsubscribe clears the upstream in turn.
 */
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 基于“观察者-被观察者”模式的被观察者
 *
 * 实现一个基于接口和可调度器的观察者-被观察者模式。
 *
 */
internal class Observable<T> private constructor(
    private val onSubscribe: Subscribable<T>,
    private val onUnsubscribe: (() -> Unit)?
) {

    private var scheduler: Scheduler? = null

    /**
     * Copy-on-write lets the notify loops iterate a snapshot while subscribers dispose themselves
     * mid-emission.
     */
    private val subscribers = CopyOnWriteArrayList<Subscriber<T>>()

    companion object {

        fun <T> create(
            onSubscribe: Subscribable<T>,
            onUnsubscribe: (() -> Unit)?
        ): Observable<T> {
            return Observable(onSubscribe, onUnsubscribe)
        }

        // Null values and null callbacks are dropped silently.
        private fun <T> emit(subscriber: ((T) -> Unit)?, value: T?) {
            if (value != null && subscriber != null) {
                subscriber(value)
            }
        }
    }

    /**
     * 将观察者调度到指定线程
     */
    fun subscribeOn(scheduler: Scheduler): Observable<T> {
        // The scheduler can be set only once per observable; map and observeOn also copy it onto
        // the observable they return.
        if (this.scheduler != null) {
            throw IllegalArgumentException("you already had set target scheduler for subscriber!!")
        }

        this.scheduler = scheduler

        return create(
            onSubscribe = object : Subscribable<T> {

                override fun subscribe(subscriber: (T) -> Unit) {
                    // Values are re-dispatched on the stored scheduler, which is read at emission
                    // time, while errors reach the forwarder on the calling thread.
                    this@Observable.subscribe(
                        subscriber = {
                            this@Observable.scheduler!!.dispatcher.dispatch {
                                emit(subscriber, it)
                            }
                        },
                        errorHandler = SchedulerErrorForwarder(subscriber)
                    )
                }
            },
            onUnsubscribe = { clear() }
        )

    }

    private class SchedulerErrorForwarder<T>(
        private val subscriber: (T) -> Unit
    ) : (Throwable) -> Unit {

        override fun invoke(exception: Throwable) {
            // Only a subscriber that is also an ErrorListener, such as a CallbackSubscriber,
            // receives the error; a plain lambda gets nothing.
            if (subscriber is ErrorListener) {
                subscriber.onError(exception)
            }
        }
    }

    fun subscribe(subscriber: (T) -> Unit): Disposable {
        return subscribeInternal(CallbackSubscriber(subscriber, null))
    }

    fun subscribe(subscriber: (T) -> Unit, errorHandler: ((Throwable) -> Unit)?): Disposable {
        return subscribeInternal(CallbackSubscriber(subscriber, errorHandler))
    }

    fun subscribeInternal(subscriber: Subscriber<T>, emitOnSubscribe: Boolean = false): Disposable {
        // A subscriber already in the list is not added twice, but the onSubscribe hook still runs
        // again for it.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber)
        }

        try {
            // A failure in the hook is reported to every current subscriber, not only the new one.
            onSubscribe.subscribe(subscriber)
        } catch (e: Exception) {
            notifyError(e)
        }

        val disposable = ObservableDisposable(subscriber, emitOnSubscribe)
        // With emitOnSubscribe, a CallbackSubscriber disposes itself after its first value or
        // error, and any other subscriber is removed at once. The disposable is attached only
        // after the hook ran, so a value emitted synchronously inside the hook does not end the
        // subscription.
        if (emitOnSubscribe) {
            if (subscriber is CallbackSubscriber<*>) {
                subscriber.setDisposable(disposable)
            } else {
                disposable.dispose()
            }
        }
        return disposable
    }


    fun observeOn(scheduler: Scheduler): Observable<T> {
        val newObservable = create(
            onSubscribe = object : Subscribable<T> {

                override fun subscribe(subscriber: (T) -> Unit) {
                    // Unlike subscribeOn, the given scheduler is not stored, so observeOn can be
                    // applied more than once.
                    this@Observable.subscribe(
                        subscriber = {
                            scheduler.dispatcher.dispatch {
                                emit(subscriber, it)
                            }
                        },
                        errorHandler = SubscribeErrorForwarder(subscriber)
                    )
                }
            },
            onUnsubscribe = { clear() }
        )

        // Carries this scheduler over, so calling subscribeOn on the returned observable throws.
        this.scheduler?.let {
            newObservable.subscribeOn(it)
        }

        return newObservable
    }

    private class SubscribeErrorForwarder<T>(
        private val subscriber: (T) -> Unit
    ) : (Throwable) -> Unit {

        override fun invoke(exception: Throwable) {
            if (subscriber is ErrorListener) {
                subscriber.onError(exception)
            }
        }
    }

    fun <R> map(transformer: (T) -> R): Observable<R> {
        val newObservable = create(
            onSubscribe = object : Subscribable<R> {

                override fun subscribe(subscriber: (R) -> Unit) {
                    // The transform runs on whichever thread delivers the upstream value, and a
                    // null result is not passed on.
                    this@Observable.subscribe(
                        subscriber = {
                            emit(subscriber, transformer(it))
                        },
                        errorHandler = MapErrorForwarder(subscriber)
                    )
                }
            },
            onUnsubscribe = { clear() }
        )

        this.scheduler?.let {
            newObservable.subscribeOn(it)
        }

        return newObservable
    }

    private class MapErrorForwarder<T>(
        private val subscriber: (T) -> Unit
    ) : (Throwable) -> Unit {

        override fun invoke(exception: Throwable) {
            if (subscriber is ErrorListener) {
                subscriber.onError(exception)
            }
        }
    }

    fun clear() {
        subscribers.clear()
        // In a derived observable, onUnsubscribe clears the upstream as well.
        onUnsubscribe?.invoke()
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyNext(result: Any): Boolean {
        // Example: a single one-shot CallbackSubscriber receives the value and disposes itself, so
        // the method then returns false because the list is empty.
        subscribers.forEach {
            emit(it, result as T)
        }
        return subscribers.isNotEmpty()
    }

    fun notifyError(exception: Throwable) {
        subscribers.forEach {
            it.onError(exception)
        }
    }

    private inner class ObservableDisposable(
        private val subscriber: Subscriber<T>,
        private val emitOnSubscribe: Boolean
    ) : Disposable {

        override fun dispose() {
            synchronized(subscribers) {
                if (subscribers.indexOf(subscriber) >= 0) {
                    subscribers.remove(subscriber)
                }
            }
            // When the last subscriber leaves, onUnsubscribe fires, which tears down the upstream
            // of a derived observable.
            if (subscribers.isEmpty()) {
                onUnsubscribe?.invoke()
            }
        }
    }
}
