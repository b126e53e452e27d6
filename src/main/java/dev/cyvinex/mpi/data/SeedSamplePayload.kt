/*
 * A serializable record bundling optional seed sample texts and a link.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the input still decode.
 */
@Serializable
data class SeedSamplePayload(
    val resumeText: String? = null,
    val jdText: String? = null,
    val jdUrl: String? = null,
    val interviewName: String? = null,
    val experienceNotes: String? = null,
)
