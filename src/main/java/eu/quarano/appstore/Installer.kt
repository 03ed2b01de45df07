package eu.quarano.appstore

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import java.io.File

/** The device's side of the store: installed versions, and Android's install and uninstall paths. */
object Installer {

    class Installed(val name: String, val code: Long)

    /** The installed version of pkg, or null when it is not installed. */
    fun installed(ctx: Context, pkg: String): Installed? = try {
        val pi = ctx.packageManager.getPackageInfo(pkg, 0)
        Installed(pi.versionName ?: "", pi.longVersionCode)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun stateFor(ctx: Context, e: AppEntry): InstallState {
        val inst = installed(ctx, e.pkg) ?: return InstallState.NOT_INSTALLED
        return if (inst.code < e.versionCode) InstallState.UPDATE_AVAILABLE else InstallState.INSTALLED
    }

    fun canRequestInstall(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        )
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it. The result comes back as the
     * eu.quarano.appstore.INSTALL_STATUS broadcast, sent to this app only and naming pkg.
     */
    fun installApk(ctx: Context, apk: File, pkg: String) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(pkg)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = Intent("eu.quarano.appstore.INSTALL_STATUS")
                .setPackage(ctx.packageName)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
            // Mutable, so that the system can add the status extras.
            val pi = PendingIntent.getBroadcast(
                ctx, id, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(pi.intentSender)
        }
    }

    fun uninstall(ctx: Context, pkg: String) {
        ctx.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")))
    }
}
