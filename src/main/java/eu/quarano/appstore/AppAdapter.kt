/*
 * Lists catalog entries in a RecyclerView, with each row showing name, a version line,
 * description, install status, a primary action button and a remove button. Callers replace the
 * whole list with submit and report download or install work per package through setBusy and
 * setProgress, which rebind the matching row. Binding asks Installer for the package's state on
 * every bind. Icons are fetched on a small thread pool, cached by package, and posted back only if
 * the row still shows the same package.
 */
package eu.quarano.appstore

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AppAdapter(
    private val ctx: Context,
    private val onPrimary: (AppEntry, InstallState) -> Unit,
    private val onRemove: (AppEntry) -> Unit,
    private val onTap: (AppEntry) -> Unit
) : RecyclerView.Adapter<AppAdapter.VH>() {

    /**
     * Row positions index straight into this list, and lookups by package take the first match.
     */
    private var items: List<AppEntry> = emptyList()
    private val busy = HashSet<String>()          // pkg currently download/install
    private val progress = HashMap<String, Int>() // pkg -> 0..100
    /**
     * Synchronized because pool threads write it while the main thread reads it. A failed fetch
     * stores null, which reads as a miss, so the icon is fetched again on the next bind.
     */
    private val iconCache = Collections.synchronizedMap(HashMap<String, Bitmap?>())
    /**
     * Fixed at three workers with an unbounded queue, and allowCoreThreadTimeOut lets all three
     * end after 30 seconds idle.
     */
    private val iconExec = ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }

    /**
     * No diff is computed, so every row is rebound.
     */
    fun submit(list: List<AppEntry>) { items = list; notifyDataSetChanged() }

    fun setBusy(pkg: String, isBusy: Boolean) {
        // Clearing busy also drops the stored percent, so the next busy period starts at "..."
        // instead of an old value.
        if (isBusy) busy.add(pkg) else { busy.remove(pkg); progress.remove(pkg) }
        notifyItemChangedByPkg(pkg)
    }

    /**
     * The percent appears only if setBusy(pkg, true) was called first, because binding reads
     * progress only for busy packages.
     */
    fun setProgress(pkg: String, pct: Int) {
        progress[pkg] = pct; notifyItemChangedByPkg(pkg)
    }

    private fun notifyItemChangedByPkg(pkg: String) {
        // A package missing from the list makes this a no-op.
        val idx = items.indexOfFirst { it.pkg == pkg }
        if (idx >= 0) notifyItemChanged(idx)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val e = items[position]
        h.name.text = e.name
        // For example, 5,242,880 bytes / 1,048,576 gives "5.0 MB", with the decimal separator
        // taken from the default locale. A size of zero or less yields an empty part, which the
        // filter below drops.
        val sizeMb = if (e.size > 0) String.format("%.1f MB", e.size / 1_048_576.0) else ""
        // Yields lines such as "v1.2 · code 12 · 5.0 MB".
        val verLine = listOf(
            if (e.versionName.isNotEmpty()) "v${e.versionName}" else "verzija",
            "code ${e.versionCode}",
            sizeMb
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        h.version.text = verLine
        h.meta.text = e.description

        val inst = Installer.installed(ctx, e.pkg)
        val state = Installer.stateFor(ctx, e)

        // primary button
        if (e.pkg in busy) {
            val p = progress[e.pkg]
            // Only values 0 to 99 show as a percent, so 100, a missing value or an out-of-range
            // value shows "...".
            h.primary.text = if (p != null && p in 0..99) "$p%" else "..."
            h.primary.isEnabled = false
        } else {
            h.primary.isEnabled = true
            h.primary.text = when (state) {
                InstallState.NOT_INSTALLED -> "Instaliraj"
                InstallState.INSTALLED -> "Otvori"
                InstallState.UPDATE_AVAILABLE -> "Azuriraj"
            }
        }

        when (state) {
            InstallState.NOT_INSTALLED -> {
                h.status.visibility = View.GONE
                h.remove.visibility = View.GONE
            }
            InstallState.INSTALLED -> {
                h.status.visibility = View.VISIBLE
                val ver = inst?.name?.takeIf { it.isNotEmpty() }
                h.status.text = "Instalirano" + (if (ver != null) " $ver" else "")
                h.remove.visibility = View.VISIBLE
            }
            InstallState.UPDATE_AVAILABLE -> {
                h.status.visibility = View.VISIBLE
                val iv = inst?.name?.ifEmpty { "?" }
                h.status.text = "Na uredaju $iv · u storeu ${e.versionName}"
                h.remove.visibility = View.VISIBLE
            }
        }

        h.itemView.setOnClickListener { onTap(e) }
        h.primary.setOnClickListener {
            // The state is read again at click time rather than taken from bind time, and clicks
            // during busy work are ignored.
            if (e.pkg !in busy) onPrimary(e, Installer.stateFor(ctx, e))
        }
        h.remove.setOnClickListener { onRemove(e) }

        loadIcon(h, e)
    }

    private fun loadIcon(h: VH, e: AppEntry) {
        val cached = iconCache[e.pkg]
        // The tag is still set on a cache hit, so an older pending fetch for another package won't
        // overwrite this icon.
        if (cached != null) { h.icon.tag = e.pkg; h.icon.setImageBitmap(cached); return }
        h.icon.setImageBitmap(null)
        val tag = e.pkg
        // A recycled holder rebound to another package gets a new tag, which the posted callback
        // checks.
        h.icon.tag = tag
        iconExec.execute {
            var bmp: Bitmap? = null
            try {
                URL(Catalog.iconUrl(e.iconSlug)).openStream().use {
                    bmp = BitmapFactory.decodeStream(it)
                }
            } catch (ex: Exception) {
                // a failed download leaves the icon empty
            }
            // A null result is cached too.
            iconCache[e.pkg] = bmp
            h.icon.post {
                // Runs on the UI thread and skips the update if the view was rebound to another
                // package meanwhile.
                if (h.icon.tag == tag && bmp != null) h.icon.setImageBitmap(bmp)
            }
        }
    }

    /**
     * Looks up the item_app views once per inflated row.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.appIcon)
        val name: TextView = v.findViewById(R.id.appName)
        val version: TextView = v.findViewById(R.id.appVersion)
        val meta: TextView = v.findViewById(R.id.appMeta)
        val status: TextView = v.findViewById(R.id.appStatus)
        val primary: Button = v.findViewById(R.id.btnPrimary)
        val remove: Button = v.findViewById(R.id.btnRemove)
    }
}
