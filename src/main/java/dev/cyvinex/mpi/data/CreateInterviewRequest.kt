/*
 * Holds an optional name for serialization; a missing name decodes as null.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateInterviewRequest(
  val name: String? = null,
)
