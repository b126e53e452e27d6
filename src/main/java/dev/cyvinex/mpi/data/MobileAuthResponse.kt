package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * Both fields are required: a sign-in answer without a token or user fails to decode.
 */
@Serializable
data class MobileAuthResponse(
    val token: String,
    val user: ProfileUser,
)
