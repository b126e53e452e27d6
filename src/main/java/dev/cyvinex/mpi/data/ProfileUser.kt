package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * The signed-in user, as sign-in and the profile return it.
 */
@Serializable
data class ProfileUser(
    val email: String,
)
