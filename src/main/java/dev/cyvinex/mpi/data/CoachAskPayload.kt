/*
 * Describes a serializable payload with optional answer, text and raw JSON messages.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field defaults to null, so any missing key decodes to null.
 */
@Serializable
data class CoachAskPayload(
    val answer: String? = null,
    val text: String? = null,
    val messages: JsonElement? = null,
)
