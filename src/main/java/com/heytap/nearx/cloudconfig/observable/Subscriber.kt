/*
 * A value callback that can also receive errors; observables store their subscribers as this type.
 */
package com.heytap.nearx.cloudconfig.observable

internal interface Subscriber<T> : (T) -> Unit, ErrorListener
