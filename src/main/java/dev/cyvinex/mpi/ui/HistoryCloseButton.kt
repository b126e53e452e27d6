package dev.cyvinex.mpi.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import dev.cyvinex.mpi.vm.MpiStudioVm

internal class HistoryCloseButton(
    private val vm: MpiStudioVm
) : Function2<Composer, Int, Unit> {
    // Once compiled, a composable lambda takes the composer and the change flags as extra parameters.
    private val content: @Composable () -> Unit = {
        TextButton(onClick = { vm.closeHistory() }, content = HistoryButtonLabels.close)
    }

    /**
     * Casting to the composer-and-flags form passes both values straight through, and it fails at
     * runtime if the shapes ever differ.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: Composer, changed: Int) {
        (content as (Composer, Int) -> Unit)(composer, changed)
    }
}
