package dev.cyvinex.mpi

import android.os.Looper
import dev.cyvinex.mpi.vm.MpiStudioVm
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backend replacement's account in the tests; its password is "secret". */
const val EMAIL = "ada@example.com"

/** Creates the view model as the app does, against the server at [baseUrl]. */
fun newVm(baseUrl: String): MpiStudioVm {
    System.setProperty("mpi.apiBaseUrl", baseUrl)
    return MpiStudioVm.factory(RuntimeEnvironment.getApplication()).create(MpiStudioVm::class.java)
}

/** Gives the view model's start (the session restore) time to end. */
fun settle() = repeat(20) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
}

/** Runs the main looper, where the view model's coroutines resume, until [done] holds. */
fun await(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
