/*
 * Source hook that an observable runs each time a subscriber is registered.
 */
package com.heytap.nearx.cloudconfig.observable

internal interface Subscribable<T> {

    fun subscribe(subscriber: (T) -> Unit)

}
