package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.bean.QueryParams

/**
 * Adapts a query's entities into the result R.
 */
interface ResultAdapter<R> : QueryExecutor {
    fun adapt(queryParams: QueryParams, list: List<Any?>): R? = query(queryParams, list)
}
