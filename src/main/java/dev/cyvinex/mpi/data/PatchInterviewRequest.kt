package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * Request body for patching an interview. Every field is optional and
 * defaults to null.
 */
@Serializable
data class PatchInterviewRequest(
    val name: String? = null,
    val resumeText: String? = null,
    val jdText: String? = null,
    val jdUrl: String? = null,
    val experienceNotes: String? = null,
)
