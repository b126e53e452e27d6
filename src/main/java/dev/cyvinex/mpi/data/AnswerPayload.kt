/*
 * Serializable result holder whose every field has a default, so decoding tolerates any absent
 * key.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswerPayload(
    val interview: InterviewRow? = null,
    val turn: TurnRow? = null,
    val nextTurn: TurnRow? = null,
    val turns: List<TurnRow> = emptyList(),
    val speak: String? = null,
)
