/*
 * Parse response whose fields both default to null when absent.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class ParseTextPayload(
    val text: String? = null,
    val filename: String? = null,
)
