/*
 * Serializable pair of optional flags and id; either missing field decodes as null.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteInterviewPayload(
  val deleted: Boolean? = null,
  val id: String? = null,
)
