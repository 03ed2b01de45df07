package eu.quarano.appstore

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A store served on 127.0.0.1 for one test; Catalog.BASE points at it while it runs. */
class Store : Closeable {
    /** path -> (status, body) */
    val files = HashMap<String, Pair<Int, ByteArray>>()
    /** When set, downloads send half their bytes and wait for it before the rest. */
    var hold: CountDownLatch? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val (code, body) = files[path] ?: (404 to ByteArray(0))
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { out ->
                val half = if (hold != null && path.startsWith("/download/")) body.size / 2 else body.size
                out.write(body, 0, half)
                out.flush()
                if (half < body.size) hold!!.await(10, TimeUnit.SECONDS)
                out.write(body, half, body.size - half)
            }
        }
        start()
    }

    init {
        System.setProperty("appstore.base", "http://127.0.0.1:${server.address.port}")
    }

    fun catalog(json: String) {
        files["/catalog.json"] = 200 to json.toByteArray()
    }

    /** Serves body as a download and returns its sha256. */
    fun apk(body: String): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }
        files["/download/$sha"] = 200 to body.toByteArray()
        return sha
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper until done holds, while the app's IO threads work. */
fun settle(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** MainActivity as the host starts it, once its catalog load has ended. */
fun startApp(
    controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
): MainActivity {
    val activity = controller.get()
    settle { activity.findViewById<View>(R.id.toolbarProgress).visibility == View.GONE }
    return activity
}

/** Marks pkg installed on the device at that version. */
fun installPackage(pkg: String, name: String, code: Long) {
    val info = PackageInfo().apply { packageName = pkg; versionName = name; longVersionCode = code }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
}

fun MainActivity.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.list)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.row(name: String) = rows().first { it.text(R.id.appName) == name }
