/*
 * Key function that returns null for any item, including null.
 */
package dev.cyvinex.mpi.ui

import kotlin.jvm.internal.Lambda

object HistoryItemsDefaultKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override operator fun invoke(item: Any?): Void? = null
}
