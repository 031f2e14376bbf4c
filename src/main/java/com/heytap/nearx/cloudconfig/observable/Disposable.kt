/*
 * Handle returned by a subscription; dispose detaches that subscriber from its source.
 */
package com.heytap.nearx.cloudconfig.observable

internal interface Disposable {
    /**
     * 取消订阅
     */
    fun dispose()
}
