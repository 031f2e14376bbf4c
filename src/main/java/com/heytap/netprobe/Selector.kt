/*
 * Extends Query with chainable filters by name and by a no-argument predicate.
 */
package com.heytap.netprobe

interface Selector<T> : Query<T> {
    fun whereName(name: String): Selector<T>
    fun whereMatch(predicate: () -> Boolean): Selector<T>
}
