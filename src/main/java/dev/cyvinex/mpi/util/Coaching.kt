package dev.cyvinex.mpi.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** An evaluation or review pack as the screen shows it. */
data class CoachingPanel(
    val score: Int? = null,
    val summary: String? = null,
    val strengths: List<String> = emptyList(),
    val howToImprove: List<String> = emptyList(),
)

/** Reads `{"score", "summary", "strengths": [..], "howToImprove": [..]}`; null or a non-object gives an empty panel. */
fun parseCoaching(el: JsonElement?): CoachingPanel {
    val o = el as? JsonObject ?: return CoachingPanel()
    fun list(key: String) = (o[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    return CoachingPanel((o["score"] as? JsonPrimitive)?.intOrNull, (o["summary"] as? JsonPrimitive)?.contentOrNull, list("strengths"), list("howToImprove"))
}
