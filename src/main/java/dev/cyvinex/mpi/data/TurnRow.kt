/*
 * Serializable row pairing a required id with optional interview link, question, answer and
 * free-form JSON evaluation.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Null defaults let decoding succeed when those keys are absent; only id is required.
 */
@Serializable
data class TurnRow(
    val id: String,
    val interviewId: String? = null,
    val question: String? = null,
    val answer: String? = null,
    val evaluation: JsonElement? = null,
)
