package eu.quarano.appstore

import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.ByteArrayOutputStream
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val store = Store().apply {
        catalog("""{"apps":[
            {"package":"org.example.notes","name":"Notes","description":"Biljeske",
             "versions":[{"versionName":"1.2","versionCode":3,"size":5242880,"sha256":"aa"}]},
            {"package":"org.example.maps","name":"Maps","description":"Karte",
             "versions":[{"versionName":"2.0","versionCode":1,"sha256":"bb"}]}]}""")
    }

    @After
    fun stop() = store.close()

    private fun MainActivity.emptyText() = findViewById<TextView>(R.id.emptyText)

    @Test
    fun browseShowsEachAppAsARow() {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        store.files["/appicons/org_example_notes.png"] = 200 to png.toByteArray()
        val app = startApp()
        assertEquals(listOf("Maps", "Notes"), app.rows().map { it.text(R.id.appName) })
        val notes = app.row("Notes")
        assertEquals("v1.2 · code 3 · 5.0 MB", notes.text(R.id.appVersion))
        assertEquals("Biljeske", notes.text(R.id.appMeta))
        assertEquals("Instaliraj", notes.text(R.id.btnPrimary))
        assertEquals(View.GONE, notes.findViewById<View>(R.id.appStatus).visibility)
        settle { notes.findViewById<ImageView>(R.id.appIcon).drawable != null }
    }

    @Test
    fun aFailedLoadShowsItsMessage() {
        store.files["/catalog.json"] = 500 to "down".toByteArray()
        val app = startApp()
        assertEquals("Ne mogu ucitati katalog:\nHTTP 500", app.emptyText().text.toString())
        assertEquals(View.VISIBLE, app.emptyText().visibility)
    }

    @Test
    fun refreshLoadsAgainAndKeepsTheSearch() {
        val app = startApp()
        app.findViewById<EditText>(R.id.searchBox).setText("notes")
        store.catalog("""{"apps":[
            {"package":"org.example.notes","name":"Notes","versions":[{"versionCode":4}]},
            {"package":"org.example.notespro","name":"Notes Pro","versions":[{"versionCode":1}]},
            {"package":"org.example.maps","name":"Maps","versions":[{"versionCode":1}]}]}""")
        // The pull gesture ends in the listener that MainActivity set.
        val swipe = app.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle { app.rows().size == 2 && !swipe.isRefreshing }
        assertEquals(listOf("Notes", "Notes Pro"), app.rows().map { it.text(R.id.appName) })
        assertEquals("verzija · code 4", app.row("Notes").text(R.id.appVersion))
    }

    @Test
    fun searchFiltersByNamePackageOrDescription() {
        val app = startApp()
        val box = app.findViewById<EditText>(R.id.searchBox)
        box.setText("  KARTE ")
        settle { true }
        assertEquals(listOf("Maps"), app.rows().map { it.text(R.id.appName) })
        box.setText("example.notes")
        settle { true }
        assertEquals(listOf("Notes"), app.rows().map { it.text(R.id.appName) })
        box.setText("nema toga")
        settle { true }
        assertEquals(0, app.rows().size)
        assertEquals("Nema rezultata", app.emptyText().text.toString())
        assertEquals(View.VISIBLE, app.emptyText().visibility)
    }

    @Test
    fun aTapShowsTheDetails() {
        val app = startApp()
        app.row("Notes").performClick()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("Biljeske\n\nU storeu: v1.2 (code 3)\nNa uredaju: nije instalirano\norg.example.notes", message)
        installPackage("org.example.maps", "1.5", 1)
        app.row("Maps").performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
            .contains("U storeu: v2.0 (code 1)\nNa uredaju: v1.5 (code 1)"))
    }

    @Test
    fun catalogKeepsTheHighestVersionOfEachNamedAppSortedByName() {
        store.catalog("""{"apps":[
            {"package":"b.pkg","name":"Beta","versions":[
                {"versionName":"2","versionCode":2},{"versionName":"7","versionCode":7},{"versionName":"5","versionCode":5}]},
            {"name":"Bez paketa","versions":[{"versionCode":1}]},
            {"package":"e.pkg","name":"Empty","versions":[]},
            {"package":"a.pkg","name":"alpha","versions":[{"versionCode":1}]}]}""")
        val apps = Catalog.fetch()
        assertEquals(listOf("alpha", "Beta"), apps.map { it.name })
        assertEquals("7", apps[1].versionName)
        assertEquals(7L, apps[1].versionCode)

        store.catalog("""{"apps":[{"package":"x.pkg","name":"X"}]}""")
        assertTrue(runCatching { Catalog.fetch() }.exceptionOrNull() is JSONException)
    }
}
