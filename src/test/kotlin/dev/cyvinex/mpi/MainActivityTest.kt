/*
 * Drives the real MainActivity and its Compose screen under Robolectric against a MockWebServer
 * whose StubBackend dispatcher is given one email-and-password pair. Before each test the system
 * property is set so that apiBaseUrl resolves to the mock server; after each test the server is
 * shut down. The helpers launch the activity, optionally with a link, and fetch its view model.
 * Instead of sleeping for fixed times, they wait until screen text appears or the view model stops
 * being busy. Each test covers one path that only the activity or screen can exercise: form
 * sign-in, the history panel, the browser login, auth and import links, spoken questions and
 * recognized speech.
 */
package dev.cyvinex.mpi

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import dev.cyvinex.mpi.data.CreateInterviewRequest
import dev.cyvinex.mpi.data.MpiApi
import dev.cyvinex.mpi.data.PasswordAuthRequest
import dev.cyvinex.mpi.stubs.StubBackend
import dev.cyvinex.mpi.vm.MpiStudioVm
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** What the view model's tests can't reach: the screen and MainActivity's links, speech and voice. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity is launched through ActivityScenario, not by the rule, so an empty rule is
     * enough to query its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer().apply { dispatcher = StubBackend(mapOf(EMAIL to "secret")) }
    private val app = RuntimeEnvironment.getApplication()

    @Before fun point() {
        // Must run before launch, because apiBaseUrl reads this property.
        System.setProperty("mpi.apiBaseUrl", server.url("/").toString())
    }

    @After fun stop() = server.shutdown()

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(link: String? = null) {
        // With a null link the intent carries no data, and openLink ignores it.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse)))
    }

    private fun vm(): MpiStudioVm {
        lateinit var vm: MpiStudioVm
        // Using the activity as owner returns the same instance the activity's viewModels delegate
        // created.
        scenario.onActivity { vm = ViewModelProvider(it)[MpiStudioVm::class.java] }
        return vm
    }

    private fun settled() = compose.waitUntil(5000) { !vm().busy }

    private fun waitFor(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The History button exists only on the studio panel, so its appearance marks a finished
     * sign-in.
     */
    private fun signIn() {
        compose.onNodeWithText("Email").performTextInput(EMAIL)
        compose.onNodeWithText("Password").performTextInput("secret")
        click("Sign in")
        waitFor("History")
    }

    private fun startInterview() {
        launch()
        signIn()
        // Sample creates an interview filled with context, and Start then runs on it; "Your
        // answer" appears once a turn is open.
        click("Sample")
        settled()
        click("Start")
        waitFor("Your answer")
    }

    @Test fun screenSignsInFromItsFields() {
        launch()
        signIn()
        compose.onNodeWithText(EMAIL).assertExists()
    }

    @Test fun historyPanelCreatesListsSelectsDeletesAndCloses() {
        launch()
        signIn()
        click("History")
        click("New interview")
        settled()
        click("History")
        // Two nodes now carry this text: the header button first and the new row, named by
        // default, second.
        compose.onAllNodesWithText("New interview")[1].performClick()
        settled()
        // "Hide context" shows that the panel closed on the studio with an interview selected and
        // its context expanded.
        compose.onNodeWithText("Hide context").assertExists()
        click("History")
        click("Delete")
        compose.waitUntil(5000) { compose.onAllNodesWithText("Delete").fetchSemanticsNodes().isEmpty() }
        click("Close")
        // Deleting the selected interview also clears the selection.
        waitFor("No interview selected")
    }

    @Test fun googleButtonOpensTheLoginPageInTheBrowser() {
        launch()
        click("Sign in with Google")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The redirect_uri value comes back percent-encoded in the query.
        assertEquals(server.url("/api/auth/google?redirect_uri=dev.cyvinex.mpi%3A%2F%2Fauth").toString(), opened.dataString)
    }

    @Test fun authLinkSignsIn() {
        var token: String? = null
        // The provider lambda reads the token variable on every call, so the first call goes
        // without a header and createInterview, made after the token is assigned, carries it.
        val api = buildRetrofit(server.url("/").toString(), buildOkHttp { token }).create(MpiApi::class.java)
        runBlocking {
            token = api.passwordAuth(PasswordAuthRequest(EMAIL, "secret")).token
            api.createInterview(CreateInterviewRequest("Mine"))
        }
        launch("dev.cyvinex.mpi://auth?token=$token&email=$EMAIL")
        waitFor(EMAIL)
        // Signing in by link loads the account's interviews, which holds the one created above.
        compose.waitUntil(5000) { vm().interviews.size == 1 }
    }

    @Test fun importLinkAppliesResumeAndJdAfterSignIn() {
        launch("dev.cyvinex.mpi://import?resume=Kotlin%20resume&jd=Android%20JD")
        // An import link that arrives before sign-in only shows a prompt; the context is applied
        // after the sign-in below.
        waitFor("Sign in to MPI to import resume and JD context.")
        signIn()
        waitFor("Show context")
        assertEquals(listOf("Kotlin resume", "Android JD"), listOf(vm().resumeText, vm().jdText))
    }

    @Test fun firstQuestionIsSpoken() {
        startInterview()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Tell me about your experience with Senior Kotlin engineer.", tts.lastSpokenText)
    }

    @Test fun recognizedPhraseLandsInTheAnswerField() {
        startInterview()
        // Granting before the tap sends listen straight to the recognizer instead of the
        // permission request.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        click("Mic")
        waitFor("Listening")
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("I led the migration")) }
        // The shadow calls the activity's RecognitionListener as a real recognizer would.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        waitFor("I led the migration")
    }
}
