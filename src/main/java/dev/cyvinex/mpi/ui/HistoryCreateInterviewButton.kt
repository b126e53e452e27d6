package dev.cyvinex.mpi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import dev.cyvinex.mpi.vm.MpiStudioVm

internal class HistoryCreateInterviewButton(
    private val vm: MpiStudioVm
) : Function3<RowScope, Composer, Int, Unit> {
    // Once compiled, a composable lambda takes the composer and the change flags as extra parameters.
    private val content: @Composable RowScope.() -> Unit = {
        TextButton(onClick = { vm.createInterview() }, content = HistoryButtonLabels.newInterview)
    }

    /**
     * The RowScope receiver becomes the leading argument, so the order must stay RowScope,
     * Composer, Int. The compiled lambda is a ComposableLambda: a cast to a three-argument
     * function type would check the arity of the first function type it implements, which is two.
     */
    override operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        (content as ComposableLambda)(scope, composer, changed)
    }
}
