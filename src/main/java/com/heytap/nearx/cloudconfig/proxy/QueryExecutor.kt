package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.bean.QueryParams

/**
 * Shapes a query's entities into what the method returns.
 */
interface QueryExecutor {
    fun <ResultT, ReturnT> query(queryParams: QueryParams, params: List<ResultT>?): ReturnT?

    companion object {
        private val DEFAULT = object : QueryExecutor {
            /**
             * The whole list where the entity type is List, else its first element or null.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <ResultT, ReturnT> query(queryParams: QueryParams, params: List<ResultT>?): ReturnT? =
                    if (queryParams.type[1] == List::class.java) params as ReturnT? else params?.firstOrNull() as ReturnT?
        }

        fun getInstance(): QueryExecutor = DEFAULT
    }
}
