/*
 * Adapts a reflected config service method into a query. The companion factory inspects the
 * declared return type and records whether it is an Observable and what entity type it carries.
 * execute fills a QueryParams from the method's parameter handlers and the call arguments, tags it
 * with the config code, and passes it with this object as adapter to a ConfigObservable for the
 * product. responseType narrows List results to their element class for the query.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.adapter.CallAdapter
import com.heytap.nearx.cloudconfig.adapter.CallAdapter.CallAdapterFactory
import com.heytap.nearx.cloudconfig.util.Utils
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Turns a call of a config service method into a query on the [CloudConfig] instance.
 */
internal open class ServiceMethod<T, R> protected constructor(
    /**
     * CloudConfig instance
     */
    private val cloudConfig: CloudConfig,
    /**
     * Type of return entity
     */
    private val returnType: Type,
    /**
     * Type of entity
     */
    private val entityType: Type,
    /**
     * is return Observable
     */
    private val observable: Boolean
) : QueryExecutor, CallAdapter<T, R> {

    open val responseType: Type
        get() {
            // For list results the element class is taken: List<Foo> gives Foo, and with an
            // Observable, Observable<List<Foo>> first yields List<Foo> and then Foo. Other
            // entities are returned unchanged.
            if (entityType == List::class.java) {
                var type = Utils.getParameterUpperBound(
                    0,
                    returnType as ParameterizedType
                )
                if (observable) {
                    type = Utils.getParameterUpperBound(
                        0, type as ParameterizedType
                    )
                }
                return Utils.getRawType(type)
            }
            return this.entityType
        }

    override fun <ResultT, ReturnT> query(
        queryParams: QueryParams, params: List<ResultT>?
    ): ReturnT? {
        // Delegates to the shared QueryExecutor instance.
        return QueryExecutor.getInstance().query(queryParams, params)
    }

    @Throws(IOException::class)
    override fun execute(targetProduct: String?, methodParams: MethodParams, args: Array<out Any?> ): R? {
        // An explicit target product takes precedence over the method's own config code.
        val product = targetProduct ?: methodParams.configCode()

        val queryRequest = QueryParams(
            product, type = listOf(returnType, entityType, responseType)
        )

        var index = 0

        // The argument index advances only for non-null handlers, so each non-null handler takes
        // the next argument in order.
        methodParams.parameterHandlers()?.forEach {
            it?.apply {
                val value = args[index++]
                applyToParams(queryRequest, value)
            }
        }

        // Set only after all handlers have run, from the request's own config code.
        queryRequest.putParam("config_code", queryRequest.configCode())

        return ConfigObservable.create<T>(
            cloudConfig, targetProduct ?: methodParams.configCode(), observable
        ).query(queryRequest, this)
    }

    companion object {

        val callAdapterFactory: CallAdapterFactory = object : CallAdapterFactory {
            override fun createCallAdapter(
                returnType: Type,
                annotations: Array<Annotation>,
                cloudConfig: CloudConfig
            ): CallAdapter<*, *> {
                val rawType = Utils.getRawType(returnType)
                // Observable<Foo> records raw Foo as the entity and marks the call observable, and
                // a bare Observable without a type argument throws. Any other return type keeps
                // its raw class, so List<Foo> gets entity List and observable false.
                return if (rawType == Observable::class.java) {
                    if (returnType !is ParameterizedType) {
                        throw IllegalStateException(
                            "Observable return type must be parameterized as Observable<Foo> or Observable<? extends Foo>"
                        )
                    }
                    val entityType = Utils.getRawType(Utils.getParameterUpperBound(0, returnType))
                    ServiceMethod<Any?, Any?>(cloudConfig, returnType, entityType, true)
                } else {
                    ServiceMethod<Any?, Any?>(cloudConfig, returnType, rawType, false)
                }
            }
        }
    }

}
