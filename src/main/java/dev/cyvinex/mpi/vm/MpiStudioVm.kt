/*
 * Holds the Compose-observable state of an interview-practice screen and drives it through the
 * MpiApi service: sign-in, the interview list, the selected interview's context and turns,
 * coaching and the final review. The UI writes inputs through the update and toggle setters and
 * triggers the actions, most of which run in launchBusy. launchBusy raises busy with a message,
 * clears error, runs the suspend API calls and turns any exception into error text. The token
 * field gates every authenticated path and is read by the HTTP client through a lambda. Resume and
 * job description text from a deep link waits in two pending fields until a token exists, then is
 * applied once. The usual order is sign in, list, select or create, save context, start, answer,
 * coach, then finalize.
 */
package dev.cyvinex.mpi.vm

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.cyvinex.mpi.SessionStore
import dev.cyvinex.mpi.apiBaseUrl
import dev.cyvinex.mpi.buildOkHttp
import dev.cyvinex.mpi.buildRetrofit
import dev.cyvinex.mpi.startGoogleBrowserLogin
import dev.cyvinex.mpi.data.AnswerRequest
import dev.cyvinex.mpi.data.CoachAskRequest
import dev.cyvinex.mpi.data.CreateInterviewRequest
import dev.cyvinex.mpi.data.InterviewPayload
import dev.cyvinex.mpi.data.InterviewRow
import dev.cyvinex.mpi.data.MpiApi
import dev.cyvinex.mpi.data.PasswordAuthRequest
import dev.cyvinex.mpi.data.PatchInterviewRequest
import dev.cyvinex.mpi.data.ProfilePayload
import dev.cyvinex.mpi.data.TurnRow
import dev.cyvinex.mpi.util.CoachingPanel
import dev.cyvinex.mpi.util.parseCoaching
import dev.cyvinex.mpi.util.toUserMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Application is passed in through the companion factory below.
 */
class MpiStudioVm(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)
    /**
     * A null token means signed out. It is set by init, signInWithPassword and applyOAuthToken and
     * cleared by signOut, and deep link handling checks it before calling the server.
     */
    private var token: String? = null
    /**
     * A non-null pending value marks deep link text that has not yet been applied. Both fields are
     * set together, and a side with no text is stored as an empty string rather than null.
     */
    private var pendingResumeFromLink: String? = null
    private var pendingJdFromLink: String? = null
    /**
     * The client receives a lambda over token rather than its current value, so the property can
     * be reassigned later without rebuilding the client.
     */
    private val http = buildOkHttp { token }
    internal val api: MpiApi = buildRetrofit(apiBaseUrl(), http).create(MpiApi::class.java)

    /**
     * These properties are Compose state with private setters, so the UI can read and observe them
     * but can change them only through this class's methods.
     */
    var email by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    var busyMessage by mutableStateOf<String?>(null); private set
    var error by mutableStateOf<String?>(null); internal set
    var emailInput by mutableStateOf(""); private set
    var passwordInput by mutableStateOf(""); private set

    var interviews by mutableStateOf<List<InterviewRow>>(emptyList()); private set
    var selectedId by mutableStateOf<String?>(null); private set
    var interview by mutableStateOf<InterviewRow?>(null); private set
    var turns by mutableStateOf<List<TurnRow>>(emptyList()); private set
    var reviewPack by mutableStateOf<JsonElement?>(null); private set

    var resumeText by mutableStateOf(""); internal set
    var jdText by mutableStateOf(""); private set
    var jdUrl by mutableStateOf(""); private set
    var experienceNotes by mutableStateOf(""); private set
    var contextCollapsed by mutableStateOf(false); private set
    var answerDraft by mutableStateOf(""); private set
    var coachingCollapsed by mutableStateOf(false); private set
    var coachQuestion by mutableStateOf(""); private set
    var coachAnswer by mutableStateOf<String?>(null); private set
    var voiceStatus by mutableStateOf<String?>(null); private set
    var listening by mutableStateOf(false); private set

    var showProfile by mutableStateOf(false); private set
    var showHistory by mutableStateOf(false); private set
    var profile by mutableStateOf<ProfilePayload?>(null); private set

    init {
        // Restore the stored session, then load data if a token is present.
        viewModelScope.launch {
            // Only the first value of each stored flow is taken, so this is a one-time read and
            // not a subscription.
            val stored = store.token.first() to store.email.first()
            // An auth link on a cold start can sign in while the store is read: that session wins.
            if (token == null) { token = stored.first; email = stored.second }
            if (token != null) {
                // refreshList starts its own coroutine and is not awaited, so the list loads
                // alongside the deep link step below.
                refreshList()
                // This block does not run through launchBusy, so failures are turned into error
                // text here.
                try { consumePendingDeepLinkContext() } catch (e: Exception) { error = e.toUserMessage() }
            }
        }
    }

    /**
     * This is the last turn whose answer is null or blank. For example, turns answered, answered,
     * unanswered give the third. It is null when every turn has an answer, which makes sendAnswer
     * fail.
     */
    val openTurn: TurnRow? get() = turns.lastOrNull { it.answer.isNullOrBlank() }
    /**
     * coachAsk uses this turn, the most recent one carrying an evaluation.
     */
    val lastEvalTurn: TurnRow? get() = turns.lastOrNull { it.evaluation != null }

    fun updateEmailInput(v: String) { emailInput = v }
    fun updatePasswordInput(v: String) { passwordInput = v }
    fun updateResume(v: String) { resumeText = v }
    fun updateJd(v: String) { jdText = v }
    fun updateJdUrl(v: String) { jdUrl = v }
    fun updateNotes(v: String) { experienceNotes = v }
    fun updateAnswer(v: String) { answerDraft = v }
    fun updateCoachQ(v: String) { coachQuestion = v }
    fun updateVoiceStatus(v: String?) { voiceStatus = v }
    fun updateListening(v: Boolean) { listening = v }
    fun toggleContext() { contextCollapsed = !contextCollapsed }
    fun toggleCoaching() { coachingCollapsed = !coachingCollapsed }

    /**
     * The panel is shown before the fetch, so it first appears with whatever profile value is
     * already held. This path does not set busy or clear error.
     */
    fun openProfile(): Job = viewModelScope.launch {
        showProfile = true
        try { profile = api.profile() } catch (e: Exception) { error = e.toUserMessage() }
    }

    fun closeProfile() { showProfile = false }
    fun openHistory() { showHistory = true }
    fun closeHistory() { showHistory = false }

    fun parseDocumentUri(ctx: Context, uri: Uri) = launchBusy("Parsing document. Please wait for LLM to process.") {
        // If the stream cannot be opened, the block returns without setting an error.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@launchBusy
        val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
        // The file name comes from the DISPLAY_NAME column. "upload.bin" is used if the query
        // returns null, the column is missing or there are no rows.
        val fileName = ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else "upload.bin"
        } ?: "upload.bin"
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        // The document is sent as one multipart field named "file".
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        val doc = api.parseDocument(part)
        val parts = mutableListOf<String>()
        if (!resumeText.trim().isNullOrBlank()) parts.add(resumeText.trim())
        // If the parsed text is null, nothing is added. If the resume was also blank, resumeText
        // ends up empty.
        doc.text?.trim()?.let { parts.add(it) }
        // The parsed text is appended to the resume rather than replacing it. For example, "A"
        // plus parsed "B" gives "A\n\n---\n\nB".
        resumeText = parts.joinToString("\n\n---\n\n")
    }

    fun signInWithPassword() = launchBusy("Signing in. Please wait for LLM to process.") {
        val res = api.passwordAuth(PasswordAuthRequest(emailInput.trim(), passwordInput))
        // token is assigned before the calls below so that they run as the signed-in user. The
        // store keeps it for the next start.
        token = res.token
        store.save(res.token, res.user.email)
        email = res.user.email
        refreshList()
        // Any deep link text waiting from before sign-in is applied here, and failures surface
        // through launchBusy.
        consumePendingDeepLinkContext()
    }

    /**
     * A null email is saved to the store as an empty string, while the email state stays null.
     */
    fun applyOAuthToken(tok: String, em: String?) = viewModelScope.launch {
        token = tok
        store.save(tok, em.orEmpty())
        email = em
        refreshList()
        try { consumePendingDeepLinkContext() } catch (e: Exception) { error = e.toUserMessage() }
    }

    fun importFromResumeDeepLink(resume: String?, jd: String?) {
        val importedResume = resume?.trim().orEmpty()
        val importedJd = jd?.trim().orEmpty()
        // The method returns only when both sides are blank. Otherwise both are stored, even if
        // one is empty.
        if (importedResume.isBlank() && importedJd.isBlank()) return
        pendingResumeFromLink = importedResume
        pendingJdFromLink = importedJd

        viewModelScope.launch {
            // When signed out, the text stays pending and is applied by a later sign-in path.
            if (token == null) {
                error = "Sign in to MPI to import resume and JD context."
                return@launch
            }
            try { consumePendingDeepLinkContext() } catch (e: Exception) { error = e.toUserMessage() }
        }
    }

    // Applies resume/JD text received via deep link to the selected interview, creating one if needed.
    private suspend fun consumePendingDeepLinkContext() {
        val resume = pendingResumeFromLink
        val jd = pendingJdFromLink
        if (resume == null && jd == null) return
        // The pending fields stay set while signed out, so a later sign-in can still consume them.
        if (token == null) return

        // The fields are cleared before any network call, so the text is applied at most once. If
        // a call below fails, the link text is dropped.
        pendingResumeFromLink = null
        pendingJdFromLink = null

        // When no interview is selected, a new one is created and selected to receive the text.
        val interviewId = selectedId ?: run {
            val created = api.createInterview(CreateInterviewRequest("Interview from Resume ATS"))
            selectedId = created.interview.id
            created.interview.id
        }

        // A blank side is sent as null.
        val patched = api.patchInterview(
            interviewId,
            PatchInterviewRequest(
                resumeText = resume?.takeIf { it.isNotBlank() },
                jdText = jd?.takeIf { it.isNotBlank() },
            ),
        )
        interview = patched.interview
        // The reload replaces the local resume, JD, URL and notes with the server's copy.
        val payload = api.getInterview(interviewId)
        applyPayload(payload)
        contextCollapsed = true
        interviews = api.listInterviews().interviews
    }

    /**
     * Only the browser flow starts here. The token arrives later through applyOAuthToken.
     */
    fun startGoogleBrowser(ctx: Context) {
        error = null
        startGoogleBrowserLogin(ctx)
    }

    fun signOut() = viewModelScope.launch {
        // The stored session is cleared first. Then token is set to null, which stops deep link
        // consumption, and the in-memory state is reset.
        store.clear()
        token = null
        email = null
        interviews = emptyList()
        selectedId = null
        interview = null
        turns = emptyList()
        reviewPack = null
        answerDraft = ""
        resumeText = ""
        jdText = ""
        jdUrl = ""
        experienceNotes = ""
        coachAnswer = null
        coachQuestion = ""
        profile = null
        pendingResumeFromLink = null
        pendingJdFromLink = null
        error = null
    }

    /**
     * This bypasses launchBusy, so it neither shows busy nor clears an earlier error.
     */
    fun refreshList() = viewModelScope.launch {
        try {
            interviews = api.listInterviews().interviews
        } catch (e: Exception) {
            error = e.toUserMessage()
        }
    }

    /**
     * After creating the interview, this selects it and clears every context field, turn and
     * coaching value left from the previous one.
     */
    fun createInterview() = launchBusy("Creating interview. Please wait for LLM to process.") {
        val res = api.createInterview(CreateInterviewRequest("New interview"))
        interviews = api.listInterviews().interviews
        selectedId = res.interview.id
        interview = res.interview
        turns = emptyList()
        reviewPack = null
        resumeText = ""
        jdText = ""
        jdUrl = ""
        experienceNotes = ""
        answerDraft = ""
        coachAnswer = null
        coachQuestion = ""
        contextCollapsed = false
        showHistory = false
        error = null
    }

    fun selectInterview(id: String) = launchBusy("Loading interview. Please wait for LLM to process.") {
        // selectedId is set before the fetch.
        selectedId = id
        showHistory = false
        val payload = api.getInterview(id)
        applyPayload(payload)
        // Collapse the context panel only when both resume and JD are already filled in.
        contextCollapsed = !payload.interview.resumeText.isNullOrBlank() &&
            !payload.interview.jdText.isNullOrBlank()
    }

    fun deleteInterview(id: String) = launchBusy("Deleting interview. Please wait for LLM to process.") {
        api.deleteInterview(id)
        // Local state is reset only when the deleted interview is the one selected.
        if (selectedId == id) {
            selectedId = null
            interview = null
            turns = emptyList()
            reviewPack = null
            resumeText = ""
            jdText = ""
            jdUrl = ""
            experienceNotes = ""
            answerDraft = ""
            contextCollapsed = false
        }
        interviews = api.listInterviews().interviews
    }

    /**
     * Server nulls become empty strings. selectedId and contextCollapsed are left unchanged.
     */
    private fun applyPayload(payload: InterviewPayload) {
        interview = payload.interview
        turns = payload.turns
        reviewPack = payload.reviewPack
        resumeText = payload.interview.resumeText.orEmpty()
        jdText = payload.interview.jdText.orEmpty()
        jdUrl = payload.interview.jdUrl.orEmpty()
        experienceNotes = payload.interview.experienceNotes.orEmpty()
    }

    fun saveContext() = launchBusy("Saving context. Please wait for LLM to process.") {
        // error here is the Kotlin standard function, which throws an IllegalStateException.
        // launchBusy catches it and shows the message.
        val id = selectedId ?: error("Select an interview")
        // Resume and JD are sent even when blank, while a blank URL or blank notes are sent as
        // null.
        val res = api.patchInterview(
            id,
            PatchInterviewRequest(
                resumeText = resumeText,
                jdText = jdText,
                jdUrl = jdUrl.takeIf { it.isNotBlank() },
                experienceNotes = experienceNotes.takeIf { it.isNotBlank() },
            ),
        )
        interview = res.interview
        contextCollapsed = true
        interviews = api.listInterviews().interviews
    }

    /**
     * The sample fields are filled locally first, then written to the selected interview or to a
     * new one, and finally reloaded from the server.
     */
    fun seedSample() = launchBusy("Seeding sample. Please wait for LLM to process.") {
        val seed = api.seedSample()
        resumeText = seed.resumeText.orEmpty()
        jdText = seed.jdText.orEmpty()
        jdUrl = seed.jdUrl.orEmpty()
        experienceNotes = seed.experienceNotes.orEmpty()
        val id = selectedId ?: run {
            // The seed name is used when present, with "Sample interview" as the fallback.
            val created = api.createInterview(CreateInterviewRequest(seed.interviewName ?: "Sample interview"))
            selectedId = created.interview.id
            created.interview.id
        }
        val patched = api.patchInterview(
            id,
            PatchInterviewRequest(
                name = seed.interviewName,
                resumeText = resumeText,
                jdText = jdText,
                jdUrl = jdUrl.takeIf { it.isNotBlank() },
                experienceNotes = experienceNotes.takeIf { it.isNotBlank() },
            ),
        )
        interview = patched.interview
        contextCollapsed = true
        interviews = api.listInterviews().interviews
        // The reload makes local fields match what the server stored after the patch.
        applyPayload(api.getInterview(id))
    }

    fun startInterview(speak: (String) -> Unit) = launchBusy("Starting interview. Please wait for LLM to process.") {
        val id = selectedId ?: error("Select an interview")
        val res = api.start(id)
        // When the response carries no turns, the full interview is fetched instead.
        if (res.turns.isNotEmpty()) {
            turns = res.turns
        } else {
            val payload = api.getInterview(id)
            applyPayload(payload)
        }
        // When the response has no interview, the current one is kept.
        interview = res.interview ?: interview
        res.speak?.let(speak)
        // Speak the first question only when the server sent no spoken text of its own.
        turns.firstOrNull()?.question?.takeIf { res.speak.isNullOrBlank() }?.let(speak)
        coachingCollapsed = false
    }

    /**
     * This needs a selected interview, an open turn and a non-blank trimmed answer. Each check
     * throws, and launchBusy reports it.
     */
    fun sendAnswer(speak: (String) -> Unit) = launchBusy("Evaluating answer. Please wait for LLM to process.") {
        val id = selectedId ?: error("No interview")
        val open = openTurn ?: error("No open question")
        val text = answerDraft.trim()
        if (text.isEmpty()) error("Answer required")

        val res = api.answer(
            id,
            AnswerRequest(turnId = open.id, answer = text),
        )
        // The draft is cleared only after the server has accepted the answer.
        answerDraft = ""
        if (res.turns.isNotEmpty()) {
            turns = res.turns
        } else {
            val payload = api.getInterview(id)
            applyPayload(payload)
        }
        interview = res.interview ?: interview
        coachingCollapsed = false
        res.speak?.let(speak)
        // The next question is spoken only when the server sent no speak text.
        res.nextTurn?.question?.takeIf { res.speak.isNullOrBlank() }?.let(speak)
    }

    fun coachAsk() = launchBusy("Coach is preparing feedback. Please wait for LLM to process.") {
        val id = selectedId ?: error("No interview")
        val turnId = lastEvalTurn?.id ?: error("No evaluated turn yet")
        val res = api.coachAsk(id, CoachAskRequest(turnId = turnId, question = coachQuestion.trim()))
        // Falls back from answer to text to the literal "No answer".
        coachAnswer = res.answer ?: res.text ?: "No answer"
    }

    fun finalizeInterview() = launchBusy("Finalizing review. Please wait for LLM to process.") {
        val id = selectedId ?: error("No interview")
        val res = api.finalizeInterview(id)
        // reviewPack is set from the response, then applyPayload overwrites it with the server's
        // stored pack.
        reviewPack = res.reviewPack
        interview = res.interview ?: interview
        coachingCollapsed = false
        applyPayload(api.getInterview(id))
    }

    /**
     * Parses any element into a panel, such as a turn's evaluation.
     */
    fun coachingOf(el: JsonElement?): CoachingPanel = parseCoaching(el)

    /**
     * Reads the current reviewPack each time it is called.
     */
    fun reviewPanel(): CoachingPanel = parseCoaching(reviewPack)

    /**
     * No Job is returned. busy and busyMessage are reset in finally whether the block succeeds or
     * throws.
     */
    private fun launchBusy(message: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true
            error = null
            busyMessage = message
            try {
                block()
            } catch (e: Exception) {
                error = e.toUserMessage()
            } finally {
                busy = false
                busyMessage = null
            }
        }
    }

    companion object {
        /**
         * Every requested class gets a new MpiStudioVm through an unchecked cast, so this factory
         * should only be asked for this view model.
         */
        fun factory(app: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MpiStudioVm(app) as T
        }
    }
}
