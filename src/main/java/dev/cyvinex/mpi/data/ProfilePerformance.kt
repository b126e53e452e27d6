package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/** History + performance trends & weaknesses. */
@Serializable
data class ProfilePerformance(
    val history: List<ProfileHistoryItem> = emptyList(),
    val recurringWeaknesses: List<ProfileWeakness> = emptyList(),
    val competencyTrends: List<ProfileTrend> = emptyList(),
    val readinessPct: Int? = null,
)
