package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams

/**
 * Gives a query's rows as core entities, which the converter then turns into the response type.
 */
interface IterableProvider<T : CoreEntity> : EntityProvider<T> {
    fun query(queryParams: QueryParams): Iterable<T>
}
