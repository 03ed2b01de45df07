package eu.quarano.appstore

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val pkg = "org.example.maps"
    private val apk = "maps 2.0 apk"
    private val store = Store()
    private val sha = store.apk(apk)
    private val device = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(device.packageManager)

    init {
        store.catalog("""{"apps":[{"package":"$pkg","name":"Maps",
            "versions":[{"versionName":"2.0","versionCode":2,"size":${apk.length},"sha256":"$sha"}]}]}""")
        packages.setCanRequestPackageInstalls(true)
    }

    @After
    fun stop() = store.close()

    private fun MainActivity.maps() = row("Maps")

    private fun MainActivity.press(id: Int) = maps().findViewById<Button>(id).performClick()

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { true }
    }

    private fun sessions() = device.packageManager.packageInstaller.allSessions.map { it.appPackageName }

    /** The status broadcast that the system sends when an install session ends. */
    private fun status(status: Int, extras: Intent = Intent()) {
        device.sendBroadcast(Intent(extras).setAction("eu.quarano.appstore.INSTALL_STATUS").setPackage(device.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg))
        settle { true }
    }

    @Test
    fun installDownloadsWithProgressAndCommitsASession() {
        store.hold = CountDownLatch(1)
        val app = startApp()
        app.press(R.id.btnPrimary)
        settle { app.maps().text(R.id.btnPrimary) == "50%" }
        assertTrue(!app.maps().findViewById<Button>(R.id.btnPrimary).isEnabled)
        store.hold!!.countDown()
        // Robolectric commits at once and sends the session's own intent without a status, which
        // the app shows as an error.
        settle { ShadowToast.getLatestToast() != null }
        assertEquals(listOf(pkg), sessions())
        val sent = shadowOf(device).broadcastIntents.single()
        assertEquals(pkg, sent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME))

        installPackage(pkg, "2.0", 2)
        status(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Instalirano", ShadowToast.getTextOfLatestToast())
        assertEquals("Otvori", app.maps().text(R.id.btnPrimary))
        assertEquals("Instalirano 2.0", app.maps().text(R.id.appStatus))
        assertEquals(View.VISIBLE, app.maps().findViewById<View>(R.id.btnRemove).visibility)
    }

    @Test
    fun anOlderInstalledVersionUpdates() {
        installPackage(pkg, "1.0", 1)
        val app = startApp()
        assertEquals("Azuriraj", app.maps().text(R.id.btnPrimary))
        assertEquals("Na uredaju 1.0 · u storeu 2.0", app.maps().text(R.id.appStatus))
        app.press(R.id.btnPrimary)
        settle { sessions() == listOf(pkg) }
    }

    @Test
    fun openStartsTheLaunchIntentOrSaysThereIsNone() {
        installPackage(pkg, "2.0", 2)
        val app = startApp()
        app.press(R.id.btnPrimary)
        assertEquals("Aplikacija nema pokretac", ShadowToast.getTextOfLatestToast())

        val main = ComponentName(pkg, "$pkg.Main")
        packages.addActivityIfNotPresent(main)
        packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.press(R.id.btnPrimary)
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun removeConfirmsThenOpensTheUninstallScreen() {
        installPackage(pkg, "2.0", 2)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = startApp(controller)
        app.press(R.id.btnRemove)
        confirm()
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals(Uri.parse("package:$pkg"), uninstall.data)

        controller.pause()
        packages.deletePackage(pkg)
        controller.resume()
        settle { true }
        assertEquals("Instaliraj", app.maps().text(R.id.btnPrimary))
        assertEquals(View.GONE, app.maps().findViewById<View>(R.id.btnRemove).visibility)
    }

    @Test
    fun withoutThePermissionOnlyItsSettingsOpen() {
        packages.setCanRequestPackageInstalls(false)
        val app = startApp()
        app.press(R.id.btnPrimary)
        assertEquals("Instaliraj", app.maps().text(R.id.btnPrimary))
        confirm()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:eu.quarano.appstore"), settings.data)
        settle { true }
        assertEquals(emptyList<String>(), sessions())
    }

    @Test
    fun aFailedDownloadFreesTheRow() {
        store.files["/download/$sha"] = 200 to "other bytes".toByteArray()
        val app = startApp()
        app.press(R.id.btnPrimary)
        settle { ShadowToast.getLatestToast() != null }
        assertEquals("Preuzimanje nije uspjelo: SHA-256 se ne podudara", ShadowToast.getTextOfLatestToast())
        assertEquals("Instaliraj", app.maps().text(R.id.btnPrimary))

        store.files.remove("/download/$sha")
        app.press(R.id.btnPrimary)
        settle { ShadowToast.shownToastCount() == 2 }
        assertEquals("Preuzimanje nije uspjelo: HTTP 404", ShadowToast.getTextOfLatestToast())
        assertEquals("Instaliraj", app.maps().text(R.id.btnPrimary))
        assertEquals(emptyList<String>(), sessions())
    }

    @Test
    fun eachInstallStatusEndsItsOwnWay() {
        val app = startApp()
        status(PackageInstaller.STATUS_FAILURE, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Nema mjesta"))
        assertEquals("Greska: Nema mjesta", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        status(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertNull(ShadowToast.getLatestToast())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }
}
