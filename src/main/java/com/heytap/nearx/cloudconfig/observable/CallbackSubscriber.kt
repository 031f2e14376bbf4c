/*
 * Wraps a value callback and an optional error handler as a Subscriber. Once a Disposable is
 * attached, the first value or error it delivers also disposes the subscription, so it fires only
 * once.
 */
package com.heytap.nearx.cloudconfig.observable

internal class CallbackSubscriber<T>(
    private val subscriber: (T) -> Unit,
    private val errorHandler: ((Throwable) -> Unit)?
) : Subscriber<T> {

    private var disposable: Disposable? = null

    override operator fun invoke(value: T) {
        onNext(value)
    }

    fun setDisposable(disposable: Disposable) {
        this.disposable = disposable
    }

    fun onNext(value: T) {
        subscriber(value)
        disposable?.dispose()
    }

    override fun onError(e: Throwable) {
        errorHandler?.invoke(e)
        disposable?.dispose()
    }
}
