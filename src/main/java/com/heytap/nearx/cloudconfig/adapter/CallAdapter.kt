/*
 * Declares the adapter that runs one proxied service call, and the factory that CloudConfig.create
 * asks for an adapter on each call.
 */
package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.proxy.ResultAdapter
import java.lang.reflect.Type

/**
 * Runs one service method call and gives what the method returns.
 */
interface CallAdapter<T, R> : ResultAdapter<R> {

    /**
     * methodParams carries the call's config code and parameter handlers; args are the raw
     * arguments in parameter order.
     */
    fun execute(targetProduct: String?, methodParams: MethodParams, args: Array<out Any?>): R?

    interface CallAdapterFactory {
        fun createCallAdapter(
                returnType: Type,
                annotations: Array<Annotation>,
                cloudConfig: CloudConfig
        ): CallAdapter<*, *>
    }
}
