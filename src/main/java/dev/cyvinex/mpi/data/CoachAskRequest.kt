package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

// ── Request ──────────────────────────────────────────────────────────────────

@Serializable
data class CoachAskRequest(
    val turnId: String,
    val field: String = "howToImprove",
    val itemIndex: Int? = null,
    val question: String,
)
