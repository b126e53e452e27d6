/*
 * Holds one named competency trend with optional latest, average and improving numbers.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class ProfileTrend(
    val name: String,
    val latest: Double? = null,
    val avg: Double? = null,
    val improving: Double? = null,
)
