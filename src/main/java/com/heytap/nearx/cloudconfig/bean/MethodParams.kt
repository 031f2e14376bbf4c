package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.handler.ParameterHandler

/**
 * A service method call's config code and the handler of each of its parameters (null where a
 * parameter has none).
 */
class MethodParams(
        private val configCode: String,
        private val parameterHandlers: List<ParameterHandler<Any?>?>?
) {
    fun configCode() = configCode

    fun parameterHandlers() = parameterHandlers
}
