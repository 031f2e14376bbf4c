/*
 * Runs config queries for a single config code. The entity provider is looked up once at
 * construction and queried with the given params. Its raw result goes to a ResultAdapter, which
 * builds the value the caller gets back. For iterable providers each entity passes through a
 * converter, and the first such query that carries params also rewrites its query and body maps in
 * place through that converter. Any exception is logged and answered by adapting an empty list.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.ParamsTransformer
import java.util.concurrent.atomic.AtomicBoolean

internal open class ConfigObservable<T> protected constructor(
    private val cloudConfig: CloudConfig,
    val configCode: String
) {

    companion object {
        fun <T> create(
            cloudConfig: CloudConfig,
            configCode: String,
            subscribed: Boolean
        ): ConfigObservable<T> {
            return if (subscribed) {
                SubscribedObservable(cloudConfig, configCode)
            } else {
                ConfigObservable(
                    cloudConfig = cloudConfig,
                    configCode = configCode
                )
            }
        }
    }

    protected val tag = "Observable[$configCode]"

    /**
     * Set to true after the first parameter transform, so later queries send their maps unchanged.
     */
    private val subscribed = AtomicBoolean(false)

    @Suppress("UNCHECKED_CAST")
    private val entityProvider = cloudConfig.getEntityProvider(configCode, 0) as EntityProvider<Any>

    private fun <T> buildConverter(
        queryParams: QueryParams,
        entityType: Class<T>
    ): EntityConverter<T, Any>? {

        val converter = cloudConfig.getEntityConverter<T, Any>(
            entityType,
            queryParams.getConverterKey()
        )

        // When both maps are absent or empty there is nothing to transform and the flag stays
        // unset, so a later query that has params still gets transformed.
        if (queryParams.getQueryMap().isNullOrEmpty() && queryParams.getBodyMap().isNullOrEmpty()) {
            return converter
        }

        if (!subscribed.get()) {
            // 用于第一次请求时参数转换
            transformParams(converter, queryParams.getQueryMap())
            transformParams(converter, queryParams.getBodyMap())
            subscribed.set(true)
        }
        return converter
    }

    @Suppress("UNCHECKED_CAST")
    private fun transformParams(converter: Any?, paramMap: MutableMap<String, String>?) {
        // The map is changed in place, so the caller's QueryParams holds the transformed values
        // afterwards.
        if (!paramMap.isNullOrEmpty() && converter is ParamsTransformer<*>) {
            val params = (converter as ParamsTransformer<String>).transform(paramMap)
            paramMap.clear()
            paramMap.putAll(params)
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <R> executeQuery(
        queryParams: QueryParams,
        resultAdapter: ResultAdapter<R>
    ): R? {
        return try {
            val queryResult =
                when (entityProvider) {
                    is IterableProvider<*> -> {
                        // Conversion and parameter transformation happen only for iterable
                        // providers; an entity is kept as it was when there is no converter or the
                        // converter returns null.
                        val converter = buildConverter(queryParams, CoreEntity::class.java)
                        entityProvider.query(queryParams).toList()
                            .map { (converter?.convert(it) ?: it) }
                    }
                    is ListProvider<*> -> entityProvider.query(queryParams)
                    is ResultProvider<*> -> entityProvider.query(queryParams)
                    else -> emptyList()
                }

            cloudConfig.logger.i(
                "Query[$configCode]",
                "\n$queryParams, \nEntityProvider：${entityProvider::class.java.simpleName}, \nQueryResult：$queryResult"
            )

            // This cast checks only that the result is a List. A result that is not a List throws
            // ClassCastException, and the catch below answers it by adapting an empty list.
            resultAdapter.adapt(queryParams, queryResult as List<T>)

        } catch (e: Exception) {
            cloudConfig.logger.e(
                "Query[$configCode]",
                "query entities failed , reason is $e"
            )
            resultAdapter.adapt(queryParams, emptyList())
        }
    }

    open fun <R> query(queryParams: QueryParams, resultAdapter: ResultAdapter<R>): R? {
        return executeQuery(queryParams, resultAdapter)
    }
}
