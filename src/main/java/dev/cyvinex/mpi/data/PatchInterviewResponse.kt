package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * Wrapper around the `interview` row returned for a patch request.
 */
@Serializable
data class PatchInterviewResponse(
    val interview: InterviewRow,
)
