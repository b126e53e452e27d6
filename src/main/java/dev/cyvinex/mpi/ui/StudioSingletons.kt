package dev.cyvinex.mpi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The button labels of the history panel under the name the Compose compiler gives a StudioScreen.kt
 * file's singleton lambdas, which the history buttons name. So no file may be called StudioScreen.kt.
 */
@Suppress("ClassName", "ObjectPropertyName")
internal object `ComposableSingletons$StudioScreenKt` {
    val `lambda-23`: @Composable RowScope.() -> Unit = { Text("Close") }
    val `lambda-24`: @Composable RowScope.() -> Unit = { Text("New interview") }
}
