/*
 * Labels the history panel's close and new-interview buttons; RowScope receivers let them sit
 * inside a Row.
 */
package dev.cyvinex.mpi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The labels of the history panel's buttons. */
internal object HistoryButtonLabels {
    val close: @Composable RowScope.() -> Unit = { Text("Close") }
    val newInterview: @Composable RowScope.() -> Unit = { Text("New interview") }
}
