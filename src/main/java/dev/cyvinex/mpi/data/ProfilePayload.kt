/*
 * Serializable profile payload: absent keys decode as null, or as an empty interviews list.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePayload(
    val user: ProfileUser? = null,
    val interviews: List<InterviewRow> = emptyList(),
    val performance: ProfilePerformance? = null,
)
