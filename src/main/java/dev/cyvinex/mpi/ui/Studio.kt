/*
 * Builds the whole UI from MpiStudioVm: every value shown is read from the view model, and every
 * action calls one of its methods, so the only state the composables keep is scroll position.
 * StudioScreen shows the busy and error lines above exactly one panel, picked in a fixed order.
 * The studio panel shows context fields, the question-and-answer turns, per-turn coaching, coach
 * questions and the review pack. The speak, pick and listen callbacks come from the activity and
 * are passed straight down to the controls that need them.
 */
package dev.cyvinex.mpi.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.cyvinex.mpi.data.InterviewRow
import dev.cyvinex.mpi.util.CoachingPanel
import dev.cyvinex.mpi.vm.MpiStudioVm

/** The app's one screen: sign-in, or the studio with its history and profile panels. */
@Composable
fun StudioScreen(vm: MpiStudioVm, speak: (String) -> Unit, pickDocument: () -> Unit, listen: () -> Unit) {
    Column(Modifier.padding(12.dp)) {
        vm.busyMessage?.let { Text(it) }
        vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            vm.email == null -> SignIn(vm)
            vm.showHistory -> History(vm)
            vm.showProfile -> Profile(vm)
            else -> Studio(vm, speak, pickDocument, listen)
        }
    }
}

@Composable
private fun SignIn(vm: MpiStudioVm) {
    val ctx = LocalContext.current
    Field("Email", vm.emailInput, vm::updateEmailInput)
    OutlinedTextField(vm.passwordInput, vm::updatePasswordInput, Modifier.fillMaxWidth(), label = { Text("Password") },
        visualTransformation = PasswordVisualTransformation())
    Button(onClick = vm::signInWithPassword) { Text("Sign in") }
    // Starting the browser needs an Android Context, so the composition's context is captured and
    // passed in.
    TextButton(onClick = { vm.startGoogleBrowser(ctx) }) { Text("Sign in with Google") }
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun History(vm: MpiStudioVm) {
    val rows = vm.interviews
    val create = HistoryCreateInterviewButton(vm) as @Composable RowScope.() -> Unit
    val close = HistoryCloseButton(vm) as @Composable () -> Unit
    Row {
        create()
        close()
    }
    LazyColumn {
        items(
            rows.size,
            key = HistoryItemsKeyLambda<InterviewRow>({ it?.id }, rows) as (Int) -> Any,
            contentType = HistoryItemsContentTypeLambda(HistoryItemsDefaultKey, rows),
        ) { i ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A row without a name falls back to its id.
                TextButton(onClick = SelectInterviewAction(vm, rows[i]), Modifier.weight(1f)) { Text(rows[i].name ?: rows[i].id) }
                TextButton(onClick = DeleteInterviewAction(vm, rows[i])) { Text("Delete") }
            }
        }
    }
}

@Composable
private fun Profile(vm: MpiStudioVm) = Column(Modifier.verticalScroll(rememberScrollState())) {
    TextButton(onClick = vm::closeProfile) { Text("Close") }
    vm.profile?.user?.let { Text(it.email) }
    vm.profile?.performance?.let { p ->
        Text("Readiness: ${p.readinessPct ?: 0}%")
        p.history.forEach { Text("${it.name ?: it.id}: ${it.score ?: "-"}/10") }
        p.recurringWeaknesses.forEach { Text("Weakness: ${it.name} (${it.count ?: 1}x)") }
        p.competencyTrends.forEach { Text("${it.name}: latest ${it.latest}, average ${it.avg}, change ${it.improving}") }
    }
}

@Composable
private fun Studio(vm: MpiStudioVm, speak: (String) -> Unit, pickDocument: () -> Unit, listen: () -> Unit) =
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only reached with a signed-in email; orEmpty just satisfies the nullable type.
            Text(vm.email.orEmpty(), Modifier.weight(1f))
            TextButton(onClick = vm::openHistory) { Text("History") }
            TextButton(onClick = { vm.openProfile() }) { Text("Profile") }
            TextButton(onClick = { vm.signOut() }) { Text("Sign out") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(vm.interview?.name ?: "No interview selected", Modifier.weight(1f))
            TextButton(onClick = vm::toggleContext) { Text(if (vm.contextCollapsed) "Show context" else "Hide context") }
        }
        // Saving collapses this section, as the view model tests confirm, so the fields disappear
        // after Save.
        if (!vm.contextCollapsed) {
            Field("Resume", vm.resumeText, vm::updateResume)
            Field("Job description", vm.jdText, vm::updateJd)
            Field("JD URL", vm.jdUrl, vm::updateJdUrl)
            Field("Notes", vm.experienceNotes, vm::updateNotes)
            Row {
                TextButton(onClick = pickDocument) { Text("Upload") }
                TextButton(onClick = vm::seedSample) { Text("Sample") }
                Button(onClick = vm::saveContext) { Text("Save") }
            }
        }
        // speak is handed over so the view model can voice the first question itself.
        Button(onClick = { vm.startInterview(speak) }) { Text("Start") }
        vm.turns.forEach { turn ->
            Text("Q: ${turn.question.orEmpty()}")
            turn.answer?.let { Text("A: $it") }
            // A single flag hides or shows the coaching for every evaluated turn at once.
            if (turn.evaluation != null && !vm.coachingCollapsed) Coaching(vm.coachingOf(turn.evaluation))
        }
        // The answer field, Send and Mic appear only while a turn is open and awaiting an answer.
        vm.openTurn?.let {
            Field("Your answer", vm.answerDraft, vm::updateAnswer)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { vm.sendAnswer(speak) }) { Text("Send") }
                TextButton(onClick = listen) { Text(if (vm.listening) "Listening" else "Mic") }
                vm.voiceStatus?.let { Text(it) }
            }
        }
        // Coach questions and Finalize become available only after some turn has been evaluated.
        if (vm.lastEvalTurn != null) {
            TextButton(onClick = vm::toggleCoaching) { Text(if (vm.coachingCollapsed) "Show coaching" else "Hide coaching") }
            Field("Ask the coach", vm.coachQuestion, vm::updateCoachQ)
            Row {
                TextButton(onClick = vm::coachAsk) { Text("Ask") }
                TextButton(onClick = vm::finalizeInterview) { Text("Finalize") }
            }
            vm.coachAnswer?.let { Text(it) }
        }
        if (vm.reviewPack != null) {
            Text("Review pack", style = MaterialTheme.typography.titleMedium)
            Coaching(vm.reviewPanel())
        }
    }

/**
 * Every part is optional: a null score or summary is skipped and an empty list draws nothing, so
 * an empty panel renders as no text.
 */
@Composable
private fun Coaching(panel: CoachingPanel) {
    panel.score?.let { Text("Score: $it/10") }
    panel.summary?.let { Text(it) }
    panel.strengths.forEach { Text("+ $it") }
    panel.howToImprove.forEach { Text("- $it") }
}

/**
 * The label is also the text the UI tests use to find each field.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) })
