/*
 * Serializable pair of an optional raw JSON review pack and an optional interview row.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class FinalizePayload(
    val reviewPack: JsonElement? = null,
    val interview: InterviewRow? = null,
)
