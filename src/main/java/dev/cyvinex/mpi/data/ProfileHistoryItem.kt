/*
 * Serializable history entry: only id is required, and the other fields default to null.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileHistoryItem(
    val id: String,
    val name: String? = null,
    val score: Int? = null,
    val at: String? = null,
)
