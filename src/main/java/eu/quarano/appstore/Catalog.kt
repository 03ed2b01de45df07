/*
 * Downloads the store's JSON catalog over HTTP and reduces each package's list of versions to a
 * single AppEntry. fetch opens the connection, rejects any status other than 200, reads the body
 * and hands it to parse, and it disconnects whether or not that succeeds. Download and icon URLs
 * are built under the same base.
 */
package eu.quarano.appstore

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Catalog {
    /** The store server; the system property appstore.base points it elsewhere. */
    val BASE: String get() = System.getProperty("appstore.base", "https://apk.store.example")

    /** Fetch catalog.json, return the highest-versionCode version of each package. */
    fun fetch(): List<AppEntry> {
        val url = URL("$BASE/catalog.json")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Values are in milliseconds. Going past either limit throws from responseCode or from
            // the read.
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // Any other status, such as 404, surfaces as a RuntimeException carrying the code.
            if (code != 200) throw RuntimeException("HTTP $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return parse(body)
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(body: String): List<AppEntry> {
        val root = JSONObject(body)
        val apps = root.getJSONArray("apps")
        val out = ArrayList<AppEntry>()
        for (i in 0 until apps.length()) {
            val o = apps.getJSONObject(i)
            val pkg = o.optString("package")
            // An entry with no package is skipped, but a missing versions array throws
            // JSONException and aborts the whole parse.
            if (pkg.isEmpty()) continue
            val versions = o.getJSONArray("versions")
            if (versions.length() == 0) continue
            // pick highest versionCode
            var best: JSONObject? = null
            var bestCode = -1L
            for (j in 0 until versions.length()) {
                val v = versions.getJSONObject(j)
                val vc = v.optLong("versionCode", 0)
                // Because of >=, the later entry wins a tie, and a version with no versionCode
                // counts as 0. For example, codes [3, 5, 5] pick index 2.
                if (vc >= bestCode) { bestCode = vc; best = v }
            }
            // The fallback applies only when every versionCode is below -1, since any other value
            // beats the starting -1.
            val v = best ?: versions.getJSONObject(0)
            out.add(
                AppEntry(
                    pkg = pkg,
                    name = o.optString("name", pkg),
                    description = o.optString("description", ""),
                    versionName = v.optString("versionName", ""),
                    versionCode = v.optLong("versionCode", 0),
                    size = v.optLong("size", 0),
                    sha256 = v.optString("sha256", ""),
                    iconSlug = pkg.replace('.', '_')
                )
            )
        }
        // Sorted case-insensitively by display name, which falls back to the package name.
        out.sortBy { it.name.lowercase() }
        return out
    }

    /**
     * Downloads are addressed by content hash, not by package name.
     */
    fun downloadUrl(sha256: String) = "$BASE/download/$sha256"
    fun iconUrl(slug: String) = "$BASE/appicons/$slug.png"
}
