/*
 * Covers the network helpers: the bearer header that buildOkHttp adds once a token exists, the
 * three outcomes of toUserMessage, and parseCoaching on a full evaluation, a non-object and null.
 * The header test runs through a real view model, so it waits for asynchronous work instead of
 * assuming calls finish in order.
 */
package dev.cyvinex.mpi

import dev.cyvinex.mpi.util.parseCoaching
import dev.cyvinex.mpi.util.toUserMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetTest {
    @Test fun bearerHeaderIsSentOnlyOnceATokenIsSet() {
        val server = MockWebServer()
        // One response answers the direct listInterviews call, the other the request that follows
        // applyOAuthToken.
        repeat(2) { server.enqueue(MockResponse().setBody("{}")) }
        val vm = newVm(server.url("/").toString())
        settle() // the stored-session restore ends before the token is set
        runBlocking { vm.api.listInterviews() }
        // No session is stored and no token has been applied yet, so the header is absent.
        assertNull(server.takeRequest().getHeader("Authorization"))
        vm.applyOAuthToken("t1", "a@b.c")
        var listed: RecordedRequest? = null
        // The request after applyOAuthToken is made asynchronously, so the server is polled in 10
        // ms slices until it arrives.
        await { listed = server.takeRequest(10, TimeUnit.MILLISECONDS); listed != null }
        assertEquals("Bearer t1", listed!!.getHeader("Authorization"))
        server.shutdown()
    }

    @Test fun toUserMessageShowsTheServersErrorElseTheStatusElseTheMessage() {
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))
        assertEquals("Invalid password", http(401, """{"error":"Invalid password"}""").toUserMessage())
        // A body that is not JSON makes the parse fail, so the status is used instead.
        assertEquals("HTTP 502", http(502, "Bad gateway").toUserMessage())
        assertEquals("Select an interview", IllegalStateException("Select an interview").toUserMessage())
    }

    @Test fun parseCoachingReadsAnEvaluationAndEmptiesOnNull() {
        val eval = Json.parseToJsonElement("""{"score":7,"summary":"Clear","strengths":["STAR"],"howToImprove":["Numbers","Brevity"]}""")
        val panel = parseCoaching(eval)
        assertEquals(listOf(7, "Clear", listOf("STAR"), listOf("Numbers", "Brevity")),
            listOf(panel.score, panel.summary, panel.strengths, panel.howToImprove))
        // A JSON array is not an object, so it gives the same empty panel as null.
        assertEquals(parseCoaching(Json.parseToJsonElement("[]")), parseCoaching(null))
        assertEquals(emptyList<String>(), parseCoaching(null).howToImprove)
    }
}
