package com.heytap.nearx.cloudconfig.handler

import com.heytap.nearx.cloudconfig.bean.QueryParams

/**
 * Puts one argument of a service method call into the query.
 */
abstract class ParameterHandler<T> {
    abstract fun applyToParams(params: QueryParams, value: T?)
}
