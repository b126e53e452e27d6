package dev.cyvinex.mpi.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

/** An HTTP error gives the server's JSON `error` text, else its status; any other failure its message. */
fun Throwable.toUserMessage(): String {
    if (this !is HttpException) return message ?: javaClass.simpleName
    val body = response()?.errorBody()?.string().orEmpty()
    val text = runCatching { ((Json.parseToJsonElement(body) as JsonObject)["error"] as JsonPrimitive).content }
    return text.getOrNull() ?: "HTTP ${code()}"
}
