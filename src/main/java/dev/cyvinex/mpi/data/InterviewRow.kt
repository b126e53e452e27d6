/*
 * Serializable interview record; only id is required, and other fields default to null, so
 * decoding tolerates missing keys.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class InterviewRow(
    val id: String,
    val name: String? = null,
    val resumeText: String? = null,
    val jdText: String? = null,
    val jdUrl: String? = null,
    val experienceNotes: String? = null,
    val status: String? = null,
)
