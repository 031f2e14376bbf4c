package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.QueryParams

/**
 * Gives a query's entities as they are.
 */
interface ListProvider<T> : EntityProvider<T> {
    fun query(queryParams: QueryParams): List<T>
}
