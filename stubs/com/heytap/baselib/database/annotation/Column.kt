// Stand-in for the column annotation of the outside database library.
package com.heytap.baselib.database.annotation

/**
 * Names the column of a field whose column name is not the field's own.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Column(val name: String)
