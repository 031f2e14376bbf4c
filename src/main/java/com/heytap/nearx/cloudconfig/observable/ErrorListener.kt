/*
 * Receives failures that an observable reports to its subscribers.
 */
package com.heytap.nearx.cloudconfig.observable

internal interface ErrorListener {
    fun onError(exception: Throwable)
}
