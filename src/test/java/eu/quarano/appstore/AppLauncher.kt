package eu.quarano.appstore

import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: the host's part only. Robolectric creates MainActivity, the catalog of the store that
 * appstore.base names loads, and the rows that the screen then shows are printed. Not in the suite;
 * README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen
class AppLauncher {
    @Test
    fun run() {
        val app = startApp()
        val empty = app.findViewById<TextView>(R.id.emptyText)
        if (empty.visibility == View.VISIBLE) println(empty.text)
        for (row in app.rows()) {
            val status = row.findViewById<View>(R.id.appStatus)
            println(listOfNotNull(row.text(R.id.appName), row.text(R.id.appVersion),
                row.text(R.id.appStatus).takeIf { status.visibility == View.VISIBLE }, "[${row.text(R.id.btnPrimary)}]")
                .joinToString(" | "))
        }
    }
}
