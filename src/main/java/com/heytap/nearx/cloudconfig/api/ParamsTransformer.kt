package com.heytap.nearx.cloudconfig.api

/**
 * Rewrites a query's params before the first query with params.
 */
interface ParamsTransformer<T> {
    fun transform(params: Map<String, T>): Map<String, T>
}
