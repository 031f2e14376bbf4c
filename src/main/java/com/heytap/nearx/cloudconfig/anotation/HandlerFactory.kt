package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.handler.ParameterHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * Makes the handler of a service method parameter whose annotation it supports.
 */
interface HandlerFactory {
    fun <T> create(
            cloudConfigCtrl: CloudConfig,
            method: Method,
            index: Int,
            type: Type,
            annotations: Array<Annotation>,
            annotation: Annotation
    ): ParameterHandler<T>?

    fun isSupported(annotation: Annotation): Boolean
}
