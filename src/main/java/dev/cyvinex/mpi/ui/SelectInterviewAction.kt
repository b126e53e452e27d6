/*
 * Wraps one interview row and the view model into a no-argument callback that selects that row by
 * id.
 */
package dev.cyvinex.mpi.ui

import dev.cyvinex.mpi.data.InterviewRow
import dev.cyvinex.mpi.vm.MpiStudioVm

internal class SelectInterviewAction(
    private val vm: MpiStudioVm,
    private val row: InterviewRow
) : Function0<Unit> {
    override operator fun invoke(): Unit = vm.selectInterview(row.id)
}
