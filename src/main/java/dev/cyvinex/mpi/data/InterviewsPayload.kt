/*
 * Wraps interview rows for serialization; a missing interviews key decodes as an empty list.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class InterviewsPayload(
    val interviews: List<InterviewRow> = emptyList(),
)
