/*
 * Adapts an item-based content-type function to take an index into items instead; an out-of-range
 * index throws.
 */
package dev.cyvinex.mpi.ui

import kotlin.jvm.internal.Lambda

class HistoryItemsContentTypeLambda<T>(
    private val contentType: Function1<T?, Any?>,
    private val items: List<T>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
