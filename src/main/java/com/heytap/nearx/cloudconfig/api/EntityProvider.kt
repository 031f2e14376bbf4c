package com.heytap.nearx.cloudconfig.api

/**
 * Where a config's entities are read from.
 */
interface EntityProvider<T>
