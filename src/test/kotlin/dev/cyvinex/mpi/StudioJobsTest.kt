/*
 * Exercises MpiStudioVm's backend jobs directly, without UI, against a MockWebServer running
 * StubBackend, and every test begins signed in through the @Before step. act runs a view-model
 * call and waits until busy clears, so the assertions after it see the finished job. stored()
 * reads the selected interview back through vm.api, which shows what the server actually kept
 * rather than what the view model holds. The restart tests build a second view model, which sees
 * the first one's session because SessionStore shares one DataStore per file. Together the tests
 * cover sign-in and sign-out, interviews, context, uploads, answering, coaching, finalizing, the
 * profile and imports.
 */
package dev.cyvinex.mpi

import android.net.Uri
import dev.cyvinex.mpi.stubs.StubBackend
import dev.cyvinex.mpi.stubs.StubBackend.Companion.SAMPLE
import dev.cyvinex.mpi.vm.MpiStudioVm
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The view model's jobs against the backend replacement, signed in as [EMAIL]. */
@RunWith(RobolectricTestRunner::class)
class StudioJobsTest {
    private val server = MockWebServer().apply { dispatcher = StubBackend(mapOf(EMAIL to "secret")) }
    private lateinit var vm: MpiStudioVm
    /**
     * Collects every text the view model passes to its speak callback.
     */
    private val spoken = mutableListOf<String>()

    @Before fun signIn() {
        vm = newVm(server.url("/").toString())
        // Waits for the stored-session restore to finish so it cannot overwrite the sign-in below.
        settle()
        // The spaces around the email are trimmed: the first test expects vm.email to equal EMAIL
        // exactly.
        vm.updateEmailInput(" $EMAIL ")
        vm.updatePasswordInput("secret")
        act { vm.signInWithPassword() }
    }

    @After fun stop() = server.shutdown()

    private fun act(action: () -> Unit) {
        action()
        await { !vm.busy }
    }

    /**
     * Requires a selected interview; the !! fails otherwise.
     */
    private fun stored() = runBlocking { vm.api.getInterview(vm.selectedId!!) }.interview

    private fun answerFirstQuestion() {
        act { vm.seedSample() }
        act { vm.startInterview { spoken += it } }
        // The stub's evaluation of this answer credits it for its numbers and for mentioning
        // Kotlin, as the coaching test checks.
        vm.updateAnswer("I design REST services in Kotlin; one served 2M requests a day after I cut its latency by 40%.")
        act { vm.sendAnswer { spoken += it } }
    }

    @Test fun signInStoresTheSessionThatARestartRestores() {
        assertEquals(EMAIL, vm.email)
        act { vm.createInterview() }
        // The new view model restores the session from the shared DataStore and then loads the
        // single interview.
        val restarted = newVm(server.url("/").toString())
        await { restarted.interviews.size == 1 }
        assertEquals(EMAIL, restarted.email)
    }

    @Test fun signOutClearsTheSessionAndAWrongPasswordShowsTheServersError() {
        vm.updateResume("Previous user's resume")
        vm.signOut()
        await { vm.email == null }
        // Sign-out also clears context fields, so the next user does not see the previous resume.
        assertEquals("", vm.resumeText)
        val restarted = newVm(server.url("/").toString())
        settle()
        assertNull(restarted.email)
        assertEquals(emptyList<Any>(), restarted.interviews)
        vm.updatePasswordInput("wrong")
        act { vm.signInWithPassword() }
        // The server's JSON error text is shown in place of the bare status.
        assertEquals("Invalid email or password", vm.error)
        assertNull(vm.email)
    }

    @Test fun createSelectAndDeleteInterviews() {
        act { vm.createInterview() }
        val first = vm.selectedId!!
        vm.updateResume("Kotlin developer")
        act { vm.saveContext() }
        act { vm.startInterview {} }
        act { vm.createInterview() }
        assertNotEquals(first, vm.selectedId)
        assertEquals(2, vm.interviews.size)
        // Selecting the first interview again restores its saved resume and the one turn that was
        // started on it.
        act { vm.selectInterview(first) }
        assertEquals("Kotlin developer", vm.resumeText)
        assertEquals(1, vm.turns.size)
        act { vm.deleteInterview(first) }
        // Deleting the selected interview clears both the selection and the context fields.
        assertNull(vm.selectedId)
        assertEquals("", vm.resumeText)
        assertEquals(1, vm.interviews.size)
    }

    @Test fun savingContextNeedsASelectedInterview() {
        // With no interview selected, saving fails with a message.
        act { vm.saveContext() }
        assertEquals("Select an interview", vm.error)
        act { vm.createInterview() }
        vm.updateResume("R")
        vm.updateJd("J")
        vm.updateJdUrl("https://jd.example")
        vm.updateNotes("N")
        act { vm.saveContext() }
        // A successful save collapses the context section.
        assertTrue(vm.contextCollapsed)
        val saved = stored()
        assertEquals(listOf("R", "J", "https://jd.example", "N"), listOf(saved.resumeText, saved.jdText, saved.jdUrl, saved.experienceNotes))
    }

    @Test fun sampleContextIsStoredOnANewInterview() {
        act { vm.seedSample() }
        assertEquals(SAMPLE.interviewName, vm.interview?.name)
        val saved = stored()
        assertEquals(listOf(SAMPLE.resumeText, SAMPLE.jdText), listOf(saved.resumeText, saved.jdText))
    }

    @Test fun uploadedDocumentIsAppendedToTheResume() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "cv.txt").apply { writeText("Shipped an Android app.\n") }
        vm.updateResume("Backend engineer")
        act { vm.parseDocumentUri(app, Uri.fromFile(file)) }
        // The document is appended after a blank-line "---" separator and its trailing newline is
        // dropped: "Backend engineer" plus "Shipped an Android app.\n" gives the value asserted
        // here.
        assertEquals("Backend engineer\n\n---\n\nShipped an Android app.", vm.resumeText)
    }

    @Test fun answerIsEvaluatedAndTheNextQuestionSpokenButABlankOneIsRefused() {
        act { vm.seedSample() }
        act { vm.startInterview { spoken += it } }
        val sent = server.requestCount
        vm.updateAnswer("   ")
        act { vm.sendAnswer { spoken += it } }
        assertEquals("Answer required", vm.error)
        // An unchanged request count shows that the blank answer was rejected before any network
        // call.
        assertEquals(sent, server.requestCount)
        vm.updateAnswer("I mentor two juniors.")
        act { vm.sendAnswer { spoken += it } }
        // After a successful send the draft is emptied, and the next question becomes the last
        // text spoken.
        assertEquals("", vm.answerDraft)
        assertEquals("Give more detail: situation, task, action, result", vm.coachingOf(vm.turns[0].evaluation).howToImprove[0])
        assertEquals(vm.turns[1].question, spoken.last())
    }

    @Test fun coachingShowsTheEvaluationAndAnswersACoachQuestion() {
        answerFirstQuestion()
        val panel = vm.coachingOf(vm.lastEvalTurn?.evaluation)
        assertEquals(listOf("Backed the result with numbers", "Spoke to kotlin"), panel.strengths)
        vm.updateCoachQ("How do I say it better?")
        act { vm.coachAsk() }
        // The coach's answer is expected to contain the improvement items joined by "; ".
        assertTrue(vm.coachAnswer!!, vm.coachAnswer!!.contains(panel.howToImprove.joinToString("; ")))
    }

    @Test fun finalizeShowsTheReviewPack() {
        answerFirstQuestion()
        act { vm.finalizeInterview() }
        val review = vm.reviewPanel()
        assertEquals(vm.coachingOf(vm.turns[0].evaluation).score, review.score)
        assertEquals("finalized", vm.interview?.status)
    }

    @Test fun profileShowsHistoryWeaknessesTrendsAndReadiness() {
        answerFirstQuestion()
        act { vm.openProfile() }
        await { vm.profile != null }
        val score = vm.coachingOf(vm.turns[0].evaluation).score!!
        val performance = vm.profile!!.performance!!
        assertEquals(EMAIL, vm.profile!!.user?.email)
        assertEquals(listOf(score), performance.history.map { it.score })
        // With a single scored interview readiness is its score times ten, so a score of 7 gives
        // 70.
        assertEquals(score * 10, performance.readinessPct)
        assertEquals(listOf("Detail", "Impact", "Relevance"), performance.competencyTrends.map { it.name })
        assertEquals(vm.coachingOf(vm.turns[0].evaluation).howToImprove, performance.recurringWeaknesses.map { it.name })
    }

    @Test fun importFromTheSiblingAppGoesToTheSelectedInterview() {
        act { vm.createInterview() }
        val selected = vm.selectedId
        // The resume is trimmed (" Resume A " becomes "Resume A"), and the job description is
        // saved on the interview already selected.
        vm.importFromResumeDeepLink(" Resume A ", "JD A")
        await { vm.resumeText == "Resume A" }
        assertEquals(listOf(selected, "JD A"), listOf(vm.selectedId, stored().jdText))
        server.shutdown() // the network fails: an error is shown, and the app goes on
        vm.importFromResumeDeepLink("Resume B", null)
        await { vm.error != null }
    }
}
