/*
 * Login request body; both fields are required non-null strings.
 */
package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordAuthRequest(
    val email: String,
    val password: String,
)
