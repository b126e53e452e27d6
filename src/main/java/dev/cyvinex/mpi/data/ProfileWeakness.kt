package dev.cyvinex.mpi.data

import kotlinx.serialization.Serializable

/**
 * Only name is required; a missing count decodes as null.
 */
@Serializable
data class ProfileWeakness(
    val name: String,
    val count: Int? = null,
)
