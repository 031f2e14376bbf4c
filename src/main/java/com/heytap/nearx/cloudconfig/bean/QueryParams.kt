package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.util.Utils
import java.lang.reflect.Type

/**
 * One query of a config: type holds the method's return type, its entity type and the response
 * type. The query map holds the columns to match; the body map holds the other params.
 */
class QueryParams(private val configCode: String, val type: List<Type>) {
    private val queryMap = mutableMapOf<String, String>()
    private val bodyMap = mutableMapOf<String, String>()

    fun configCode() = configCode

    fun queryMap() = queryMap

    fun getQueryMap() = queryMap

    fun getBodyMap() = bodyMap

    fun putParam(key: String, value: String) {
        bodyMap[key] = value
    }

    /**
     * The name of the type that each entity is converted to.
     */
    fun getConverterKey(): String = Utils.getRawType(type[2]).name

    override fun toString() = "QueryParams(configCode=$configCode, queryMap=$queryMap, bodyMap=$bodyMap, type=$type)"
}
