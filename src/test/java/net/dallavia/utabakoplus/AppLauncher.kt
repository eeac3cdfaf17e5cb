package net.dallavia.utabakoplus

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command. It starts MainActivity under Robolectric and prints the
 * title and the rows of its first screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = startMain().get()
        println(title(activity))
        texts(activity, R.id.index_name_text).forEach { println("  $it") }
    }
}
