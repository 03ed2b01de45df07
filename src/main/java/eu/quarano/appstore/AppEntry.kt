/*
 * Immutable record of one catalog package's newest version, built by Catalog and shown by
 * AppAdapter.
 */
package eu.quarano.appstore

data class AppEntry(
    val pkg: String,
    val name: String,
    val description: String,
    val versionName: String,
    val versionCode: Long,
    val size: Long,
    val sha256: String,
    val iconSlug: String        // filename sans .png, dots -> underscores
)
