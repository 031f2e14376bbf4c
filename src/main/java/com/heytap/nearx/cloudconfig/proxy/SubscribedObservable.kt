/*
 * Makes config queries lazy: query returns an Observable that runs executeQuery only when
 * something subscribes, once per subscription.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.Subscribable

/**
 * Gives an [Observable] that runs the query for each subscriber and emits its result.
 */
internal class SubscribedObservable<T>(
        cloudConfig: CloudConfig,
        configCode: String
) : ConfigObservable<T>(cloudConfig, configCode) {

    /**
     * The Observable is cast to R, so the service method's return type must accept an Observable.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <R> query(queryParams: QueryParams, resultAdapter: ResultAdapter<R>): R? =
            Observable.create(object : Subscribable<R> {
                override fun subscribe(subscriber: (R) -> Unit) {
                    // A null result calls no subscriber, so nothing is emitted.
                    executeQuery(queryParams, resultAdapter)?.let(subscriber)
                }
            }, null) as R
}
