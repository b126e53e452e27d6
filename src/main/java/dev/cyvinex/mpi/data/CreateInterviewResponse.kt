/*
 * Wraps one InterviewRow for serialization; decoding fails when interview is absent.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateInterviewResponse(
  val interview: InterviewRow,
)
