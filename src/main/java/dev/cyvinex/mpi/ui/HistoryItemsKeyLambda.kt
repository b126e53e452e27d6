/*
 * Adapts an item-based key function to take an index into items instead.
 */
package dev.cyvinex.mpi.ui

import kotlin.jvm.internal.Lambda

class HistoryItemsKeyLambda<T>(
    private val key: Function1<T?, Any?>,
    private val items: List<T>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
