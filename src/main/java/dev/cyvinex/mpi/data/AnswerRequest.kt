/*
 * Serializable request: turnId and answer are required when decoding, while codeAnswer may be
 * omitted.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswerRequest(
    val turnId: String,
    val answer: String,
    val codeAnswer: String? = null,
)
