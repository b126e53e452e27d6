/*
 * Serializable bundle: a required interview row, turns defaulting to empty, and an optional raw
 * JSON review pack.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class InterviewPayload(
    val interview: InterviewRow,
    val turns: List<TurnRow> = emptyList(),
    val reviewPack: JsonElement? = null,
)
