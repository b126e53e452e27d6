/*
 * Runs the app's single Compose screen and connects it to the platform: text-to-speech reads
 * questions aloud, speech recognition fills in answers, a content picker supplies documents, and
 * incoming scheme links sign the user in or import context. All state lives in MpiStudioVm. The
 * activity passes StudioScreen three callbacks (speak, pick a document, listen) and forwards every
 * result to the view model. Links are read both from the launch intent and from each later intent
 * sent to the running activity. The speech engines are released when the activity is destroyed.
 */
package dev.cyvinex.mpi

import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import dev.cyvinex.mpi.ui.StudioScreen
import dev.cyvinex.mpi.vm.MpiStudioVm

class MainActivity : ComponentActivity() {
    /**
     * viewModels hands back the same instance across configuration changes, so the factory runs
     * only when no instance exists yet.
     */
    private val vm: MpiStudioVm by viewModels { MpiStudioVm.factory(application) }
    private lateinit var tts: TextToSpeech
    /**
     * Stays null until the first listen, which creates the recognizer and caches it; onDestroy
     * therefore has to allow for null.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Registration happens in a field initializer because result callers must be registered before
     * the activity starts. A cancelled pick returns a null uri, which is ignored.
     */
    private val pickDocument = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.parseDocumentUri(this, uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tts = TextToSpeech(this) {}
        setContent {
            MaterialTheme { Surface(Modifier.fillMaxSize()) { StudioScreen(vm, ::speak, { pickDocument.launch("*/*") }, ::listen) } }
        }
        // Handles a link that launched the activity; onNewIntent handles links that arrive while
        // it is already running.
        openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    /** dev.cyvinex.mpi://auth?token=..&email=.. signs in; dev.cyvinex.mpi://import?resume=..&jd=.. imports context. */
    private fun openLink(intent: Intent) {
        // Intents without data, or with any other scheme, stop here. An unknown host matches no
        // branch, and an auth link without a token is dropped, while a missing email is passed on
        // as null.
        val uri = intent.data?.takeIf { it.scheme == "dev.cyvinex.mpi" } ?: return
        when (uri.host) {
            "auth" -> uri.getQueryParameter("token")?.let { vm.applyOAuthToken(it, uri.getQueryParameter("email")) }
            "import" -> vm.importFromResumeDeepLink(uri.getQueryParameter("resume"), uri.getQueryParameter("jd"))
        }
    }

    private fun speak(text: String) {
        // QUEUE_ADD plays each question after whatever is already speaking instead of cutting it
        // off; the text also serves as the utterance id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, text)
    }

    private fun listen() {
        // Without the microphone permission this tap only asks for it and returns, so listening
        // starts on a later tap once permission is granted.
        if (checkSelfPermission(RECORD_AUDIO) != PERMISSION_GRANTED) return requestPermissions(arrayOf(RECORD_AUDIO), 0)
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(voice)
            recognizer = it
        }
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
        vm.updateListening(true)
        vm.updateVoiceStatus("Listening")
    }

    private val voice = object : RecognitionListener {
        override fun onResults(results: Bundle) {
            val heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            vm.updateAnswer(listOf(vm.answerDraft, heard).filter { it.isNotBlank() }.joinToString(" "))
            vm.updateListening(false)
            vm.updateVoiceStatus(null)
        }

        override fun onError(error: Int) {
            vm.updateListening(false)
            // The recognizer's numeric error code is shown unchanged.
            vm.updateVoiceStatus("Voice input failed (error $error)")
        }

        // Fills the gap between the end of speech and onResults, which then clears the status.
        override fun onEndOfSpeech() = vm.updateVoiceStatus("Recognizing")
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    override fun onDestroy() {
        // Both engines are released before super.onDestroy.
        tts.shutdown()
        recognizer?.destroy()
        super.onDestroy()
    }
}
