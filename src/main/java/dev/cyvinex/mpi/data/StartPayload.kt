package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/** Wrapper for interview + turns + speak. */
@Serializable
data class StartPayload(
    val interview: InterviewRow? = null,
    val turns: List<TurnRow> = emptyList(),
    val speak: String? = null,
)
