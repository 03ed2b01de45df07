/*
 * Loads an app catalog, filters it by a search box, and lets the user launch, install, update or
 * remove each listed app. load fetches the catalog off the main thread into all, and applyFilter
 * hands the matching subset to the adapter. For an install, the row is marked busy, the APK is
 * downloaded and passed to Installer, and statusReceiver later clears busy when an INSTALL_STATUS
 * broadcast names that package. The receiver is registered in onCreate before the first load and
 * unregistered in onDestroy.
 */
package eu.quarano.appstore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var emptyText: TextView
    private lateinit var toolbarProgress: ProgressBar
    private lateinit var searchBox: EditText
    lateinit var adapter: AppAdapter

    /**
     * Coroutines launched here resume on the main thread, so code after each withContext block may
     * touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Full catalog from the last successful load; applyFilter always filters from this list, so
     * clearing the query restores every entry without a refetch.
     */
    private var all: List<AppEntry> = emptyList()
    private var pendingInstall: AppEntry? = null

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // With no status extra the default -999 falls into the else branch, which toasts
            // "Greska: -999" unless a status message is present.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            val pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            when (status) {
                // The installer needs the user to confirm. Busy is not cleared here, so the row
                // stays busy until a later success or failure broadcast arrives.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The typed getParcelableExtra exists from API 33; older versions use the
                    // deprecated untyped form.
                    val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    confirm?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }?.let { startActivity(it) }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    if (pkg != null) adapter.setBusy(pkg, false)
                    Toast.makeText(this@MainActivity, "Instalirano", Toast.LENGTH_SHORT).show()
                    // Rebinds every row so the newly installed package is drawn with its new
                    // state.
                    adapter.notifyDataSetChanged()
                }
                else -> {
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    if (pkg != null) adapter.setBusy(pkg, false)
                    // An abort, such as the user cancelling the prompt, only clears busy; any
                    // other failure shows its message, or the numeric status if there is none.
                    if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                        Toast.makeText(this@MainActivity, "Greska: ${msg ?: status}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        swipe = findViewById(R.id.swipe)
        emptyText = findViewById(R.id.emptyText)
        toolbarProgress = findViewById(R.id.toolbarProgress)
        searchBox = findViewById(R.id.searchBox)

        // The three callbacks route a row's primary button, remove button and card tap to this
        // activity.
        adapter = AppAdapter(
            this,
            { e, st -> onPrimary(e, st) },
            { e -> onRemove(e) },
            { e -> onTap(e) }
        )
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = this@MainActivity.adapter
        }

        // load resets isRefreshing in its finally block, so the spinner stops on success and on
        // error.
        swipe.setOnRefreshListener { load() }
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { applyFilter(s?.toString() ?: "") }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val filter = IntentFilter("eu.quarano.appstore.INSTALL_STATUS")
        // From API 33 the receiver is registered as not exported; below it, only senders that hold
        // this app's signature permission reach it. Either way other apps cannot deliver this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(statusReceiver, filter, "eu.quarano.appstore.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)

        // Runs after the receiver is registered, so an install started from the first list can
        // already report back.
        load()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds all rows each time the activity returns, for example after an uninstall prompt,
        // the permission settings or a launched app.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception from unregistering is swallowed so that teardown can finish.
        try { unregisterReceiver(statusReceiver) } catch (_: Exception) {}
    }

    private fun load() {
        toolbarProgress.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        scope.launch {
            try {
                all = withContext(Dispatchers.IO) { Catalog.fetch() }
                // Re-applies the current query, so a refresh keeps the user's search.
                applyFilter(searchBox.text?.toString() ?: "")
            } catch (e: Exception) {
                emptyText.text = "Ne mogu ucitati katalog:\n${e.message}"
                emptyText.visibility = View.VISIBLE
            } finally {
                toolbarProgress.visibility = View.GONE
                swipe.isRefreshing = false
            }
        }
    }

    private fun applyFilter(q: String) {
        // Example: a query of "  Maps " becomes "maps" and matches any entry whose name, package
        // or description contains it, ignoring case.
        val s = q.trim().lowercase()
        val filtered = if (s.isEmpty()) all else all.filter {
            it.name.lowercase().contains(s) || it.pkg.lowercase().contains(s) || it.description.lowercase().contains(s)
        }
        adapter.submit(filtered)
        // The "no results" text appears only when a non-empty catalog has no matches; an empty
        // catalog leaves the text hidden.
        emptyText.visibility = if (filtered.isEmpty() && all.isNotEmpty()) View.VISIBLE else View.GONE
        if (filtered.isEmpty() && all.isNotEmpty()) emptyText.text = "Nema rezultata"
    }

    // Klik na karticu = detalji
    fun onTap(e: AppEntry) {
        // A null result means the package is not on the device; an empty version name is shown as
        // "?".
        val inst = Installer.installed(this, e.pkg)
        val remote = "U storeu: v${e.versionName} (code ${e.versionCode})"
        val local = if (inst == null) "Na uredaju: nije instalirano"
        else "Na uredaju: v${inst.name.ifEmpty { "?" }} (code ${inst.code})"
        val desc = e.description.ifEmpty { "Nema opisa." }
        AlertDialog.Builder(this)
            .setTitle(e.name)
            .setMessage("$desc\n\n$remote\n$local\n${e.pkg}")
            .setPositiveButton("U redu", null)
            .show()
    }

    fun onPrimary(e: AppEntry, state: InstallState) {
        // Any state other than the three handled here does nothing.
        when (state) {
            InstallState.INSTALLED -> {
                val launch = packageManager.getLaunchIntentForPackage(e.pkg)
                if (launch != null) startActivity(launch)
                else Toast.makeText(this, "Aplikacija nema pokretac", Toast.LENGTH_SHORT).show()
            }
            InstallState.NOT_INSTALLED, InstallState.UPDATE_AVAILABLE -> startInstall(e)
            else -> {}
        }
    }

    private fun startInstall(e: AppEntry) {
        // Without install permission the method returns before marking the row busy, so no
        // download starts.
        if (!Installer.canRequestInstall(this)) {
            AlertDialog.Builder(this)
                .setTitle("Dozvola potrebna")
                .setMessage("Da bi AppStore mogao instalirati aplikacije, ukljuci dozvolu za instalaciju iz ovog izvora.")
                .setPositiveButton("Otvori postavke") { _, _ ->
                    pendingInstall = e
                    Installer.openInstallPermissionSettings(this)
                }
                .setNegativeButton("Odustani", null)
                .show()
            return
        }

        // The row is set busy before the download begins. The catch below clears it, or
        // statusReceiver clears it once a status arrives.
        adapter.setBusy(e.pkg, true)
        scope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    // The progress callback runs on the IO thread, so each update is posted to the
                    // UI thread before it reaches the adapter.
                    Downloader.download(this@MainActivity, e.sha256, e.size) { p ->
                        runOnUiThread { adapter.setProgress(e.pkg, p) }
                    }
                }
                // Completion of the install arrives later as a broadcast, so nothing is cleared
                // here on success.
                withContext(Dispatchers.IO) { Installer.installApk(this@MainActivity, apk, e.pkg) }
                // busy zavrsava u broadcasteru (SUCCESS/FAILURE)
            } catch (ex: Exception) {
                adapter.setBusy(e.pkg, false)
                // This also covers failures thrown by the install handoff, not only by the
                // download.
                Toast.makeText(this@MainActivity, "Preuzimanje nije uspjelo: ${ex.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The uninstall result is not tracked here; onResume rebinds the rows when the user returns.
     */
    fun onRemove(e: AppEntry) {
        AlertDialog.Builder(this)
            .setTitle("Ukloni ${e.name}")
            .setMessage("Ukloniti aplikaciju s uredaja?")
            .setPositiveButton("Ukloni") { _, _ -> Installer.uninstall(this, e.pkg) }
            .setNegativeButton("Odustani", null)
            .show()
    }
}
