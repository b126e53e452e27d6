/*
 * A replacement of the app's backend server, which can't be had here: it serves every endpoint of
 * data/MpiApi.kt on MockWebServer, keeping users' sessions and interviews in memory.
 * The question writer and the evaluator stand in for the real server's language model: plain rules
 * over the interview's context and the answer's words, said so here.
 */
package dev.cyvinex.mpi.stubs

import dev.cyvinex.mpi.data.*
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** [accounts] maps each user's email to its password. */
class StubBackend(private val accounts: Map<String, String>) : Dispatcher() {
    private class Stored(val owner: String, var row: InterviewRow) {
        val turns = mutableListOf<TurnRow>()
        var reviewPack: JsonElement? = null
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val sessions = mutableMapOf<String, String>()
    private val interviews = linkedMapOf<String, Stored>()
    private var lastId = 0

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments.drop(1)
        val route = "${request.method} ${path.joinToString("/")}"
        if (route == "POST auth/mobile/password") {
            val body = request.read<PasswordAuthRequest>()
            if (accounts[body.email] != body.password) return error(401, "Invalid email or password")
            val token = UUID.randomUUID().toString()
            sessions[token] = body.email
            return ok(MobileAuthResponse(token, ProfileUser(body.email)))
        }
        // Every Google sign-in is refused here with 401, whatever ID token arrives. The real
        // backend verifies the token it is sent (see MobileAuthRequest) and answers with a
        // MobileAuthResponse, so tests can sign in only through the email-and-password route
        // above.
        if (route == "POST auth/mobile") return error(401, "Google ID tokens can't be verified here")
        val user = sessions[request.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return error(401, "Unauthorized")
        val mine = interviews.values.filter { it.owner == user }
        when (route) {
            "GET interviews" -> return ok(InterviewsPayload(mine.map { it.row }))
            "POST interviews" -> {
                val id = "iv${++lastId}"
                val row = InterviewRow(id, request.read<CreateInterviewRequest>().name ?: "Interview", status = "draft")
                interviews[id] = Stored(user, row)
                return ok(CreateInterviewResponse(row))
            }
            "POST interviews/seed-sample" -> return ok(SAMPLE)
            "GET profile" -> return ok(profile(user, mine))
            "POST documents/parse" -> {
                val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
                val part = MultipartReader(request.body, boundary).nextPart() ?: return error(400, "No file")
                val name = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())
                return ok(ParseTextPayload(part.body.readUtf8().trim(), name?.groupValues?.get(1)))
            }
        }
        val iv = mine.firstOrNull { path.size >= 2 && path[0] == "interviews" && it.row.id == path[1] }
            ?: return error(404, "Not found")
        return when ("${request.method} ${path.drop(2).joinToString("/")}") {
            "GET " -> ok(InterviewPayload(iv.row, iv.turns, iv.reviewPack))
            "PATCH " -> {
                val p = request.read<PatchInterviewRequest>()
                iv.row = iv.row.copy(
                    name = p.name ?: iv.row.name, resumeText = p.resumeText ?: iv.row.resumeText,
                    jdText = p.jdText ?: iv.row.jdText, jdUrl = p.jdUrl ?: iv.row.jdUrl,
                    experienceNotes = p.experienceNotes ?: iv.row.experienceNotes,
                )
                ok(PatchInterviewResponse(iv.row))
            }
            "DELETE " -> {
                interviews.remove(iv.row.id)
                ok(DeleteInterviewPayload(true, iv.row.id))
            }
            "POST start" -> {
                if (iv.turns.isEmpty()) iv.turns += newTurn(iv)
                iv.row = iv.row.copy(status = "in_progress")
                ok(StartPayload(iv.row, iv.turns))
            }
            "POST answer" -> {
                val body = request.read<AnswerRequest>()
                val i = iv.turns.indexOfFirst { it.id == body.turnId && it.answer == null }
                if (i < 0) return error(400, "No such open question")
                if (body.answer.isBlank()) return error(400, "Answer required")
                val turn = iv.turns[i].copy(answer = body.answer, evaluation = evaluate(iv, iv.turns[i].question!!, body.answer))
                iv.turns[i] = turn
                val next = if (iv.turns.size < QUESTIONS) newTurn(iv).also { iv.turns += it } else null
                ok(AnswerPayload(iv.row, turn, next, iv.turns))
            }
            "POST coach-ask" -> {
                val body = request.read<CoachAskRequest>()
                val eval = iv.turns.firstOrNull { it.id == body.turnId }?.evaluation?.jsonObject
                    ?: return error(400, "That turn has no evaluation")
                val items = eval[body.field]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
                val item = body.itemIndex?.let { items.getOrNull(it) } ?: items.joinToString("; ")
                ok(CoachAskPayload(answer = "You asked: \"${body.question}\". The coaching point was: $item. " +
                    "Rehearse the answer once more with that point in its first sentence."))
            }
            "POST finalize" -> {
                val evals = iv.turns.mapNotNull { it.evaluation?.jsonObject }
                if (evals.isEmpty()) return error(400, "Answer a question first")
                fun all(key: String) = evals.flatMap { it[key]!!.jsonArray }.distinct()
                val avg = averageScore(evals).roundToInt()
                iv.reviewPack = buildJsonObject {
                    put("score", avg)
                    put("summary", "${evals.size} answers reviewed, average score $avg/10.")
                    put("strengths", JsonArray(all("strengths")))
                    put("howToImprove", JsonArray(all("howToImprove")))
                }
                iv.row = iv.row.copy(status = "finalized")
                ok(FinalizePayload(iv.reviewPack, iv.row))
            }
            else -> error(404, "Not found")
        }
    }

    /** The question writer: one question a topic of the job description, then of the resume. */
    private fun newTurn(iv: Stored): TurnRow {
        val topics = topics(iv.row)
        val n = iv.turns.size
        val question = if (topics.isEmpty()) "Tell me about a project you are proud of."
        else "Tell me about your experience with ${topics[n % topics.size]}."
        return TurnRow("t${++lastId}", iv.row.id, question)
    }

    private fun topics(row: InterviewRow) = listOfNotNull(row.jdText, row.resumeText)
        .flatMap { it.split('\n', '.', ';') }.map { it.trim().trimStart('-', '*', ' ') }.filter { it.length > 3 }

    /** The evaluator: scores detail (words), impact (numbers) and relevance (the question's words). */
    private fun evaluate(iv: Stored, question: String, answer: String): JsonElement {
        val words = answer.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        val keys = question.lowercase().removePrefix("tell me about your experience with ").split(Regex("\\W+"))
            .filter { it.length > 3 }.toSet() - setOf("tell", "about", "project", "proud")
        val hits = keys.filter { it in words }
        val detail = (words.size / 8).coerceAtMost(10)
        val impact = if (answer.any { it.isDigit() }) 10 else 3
        val relevance = if (keys.isEmpty()) 7 else 3 + 7 * hits.size / keys.size
        val score = ((detail + impact + relevance) / 3.0).roundToInt()
        val strengths = listOfNotNull(
            "Gave a detailed answer".takeIf { detail >= 6 },
            "Backed the result with numbers".takeIf { impact == 10 },
            "Spoke to ${hits.joinToString(", ")}".takeIf { hits.isNotEmpty() },
        )
        val improve = listOfNotNull(
            "Give more detail: situation, task, action, result".takeIf { detail < 6 },
            "Quantify the result".takeIf { impact < 10 },
            "Tie the answer to ${(keys - hits.toSet()).joinToString(", ")}".takeIf { hits.size < keys.size },
        )
        return buildJsonObject {
            put("score", score)
            put("summary", "Score $score/10 for a ${words.size}-word answer on ${iv.row.name}.")
            put("strengths", JsonArray(strengths.map(::JsonPrimitive)))
            put("howToImprove", JsonArray(improve.map(::JsonPrimitive)))
            put("competencies", buildJsonObject { put("Detail", detail); put("Impact", impact); put("Relevance", relevance) })
        }
    }

    /** History, recurring weaknesses, competency trends and readiness from the user's evaluations. */
    private fun profile(user: String, mine: List<Stored>): ProfilePayload {
        val evals = mine.associateWith { s -> s.turns.mapNotNull { it.evaluation?.jsonObject } }.filterValues { it.isNotEmpty() }
        val all = evals.values.flatten()
        val history = evals.map { (s, e) -> ProfileHistoryItem(s.row.id, s.row.name, averageScore(e).roundToInt()) }
        val weaknesses = all.flatMap { it["howToImprove"]!!.jsonArray.map { w -> w.jsonPrimitive.content } }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { ProfileWeakness(it.key, it.value) }
        val trends = listOf("Detail", "Impact", "Relevance").filter { all.isNotEmpty() }.map { name ->
            val values = all.map { it["competencies"]!!.jsonObject[name]!!.jsonPrimitive.double }
            ProfileTrend(name, values.last(), values.average(), values.last() - values.first())
        }
        val readiness = if (all.isEmpty()) 0 else (averageScore(all) * 10).roundToInt()
        return ProfilePayload(ProfileUser(user), mine.map { it.row }, ProfilePerformance(history, weaknesses, trends, readiness))
    }

    private fun averageScore(evals: List<JsonObject>) = evals.map { it["score"]!!.jsonPrimitive.int }.average()

    private inline fun <reified T> RecordedRequest.read(): T = json.decodeFromString(body.readUtf8())

    private inline fun <reified T> ok(value: T) = reply(200, json.encodeToString(value))

    private fun error(code: Int, message: String) = reply(code, buildJsonObject { put("error", message) }.toString())

    private fun reply(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        const val QUESTIONS = 3

        val SAMPLE = SeedSamplePayload(
            resumeText = "Backend engineer, 5 years.\nBuilt a payments API in Kotlin serving 2M requests a day.\nLed a migration to PostgreSQL.",
            jdText = "Senior Kotlin engineer.\nDesign REST services.\nMentor junior developers.",
            jdUrl = "https://jobs.example/kotlin-senior",
            interviewName = "Sample: Senior Kotlin engineer",
            experienceNotes = "Prefers STAR answers; weak on system design.",
        )
    }
}
