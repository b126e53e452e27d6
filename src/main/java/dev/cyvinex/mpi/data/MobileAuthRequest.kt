package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * A Google ID token for the backend to verify.
 */
@Serializable
data class MobileAuthRequest(
    val idToken: String,
)
