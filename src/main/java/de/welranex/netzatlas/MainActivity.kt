/*
 * Builds a four-page screen entirely in code: a row of tab buttons sits over a FrameLayout that
 * holds all pages, and only the selected page is visible. The measurement page starts and stops
 * RecorderService through intents and passes the chosen interval. While the activity is resumed, a
 * main-looper Runnable refreshes the status every second from the process-wide Recorder fields,
 * and it reads the SampleStore file again only when Recorder.count has changed. The map and report
 * pages reload all rows each time they are shown, and the report page exports CSV or GPX through a
 * document picker whose result is written in onActivityResult.
 */
package de.welranex.netzatlas

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/** Start der App: vier Register Messung, Karte, Bericht und Hilfe, in Code gebaut. */
class MainActivity : Activity() {
    /**
     * Bound to the main looper, so the refresh loop runs on the UI thread, where it may touch
     * views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy because filesDir needs the activity's context, which is not attached while fields are
     * initialised; the first use is in onCreate.
     */
    private val store by lazy { SampleStore(File(filesDir, Const.FILE)) }
    /**
     * In seconds, and it must be one of Const.INTERVALS: otherwise indexOf gives -1 and no radio
     * button starts checked.
     */
    private var interval = 10
    private var tab = 0
    /**
     * Last Recorder.count seen by showStatus; a different value means new rows are in the file.
     */
    private var shownCount = 0
    private var storedCount = 0
    private val tabButtons = ArrayList<Button>()
    private val pages = ArrayList<View>()
    private lateinit var status: TextView
    private lateinit var map: MapView
    private lateinit var cellText: TextView
    private lateinit var reportText: TextView

    /**
     * Reposts itself after each run, which keeps a one-second loop going until onPause removes it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            showStatus()
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tabs = LinearLayout(this)
        val content = FrameLayout(this)
        // Pages are built in TABS order, and each builder assigns the lateinit views, so this must
        // finish before show or showStatus runs.
        for ((i, page) in listOf(messungPage(), kartePage(), berichtPage(), hilfePage()).withIndex()) {
            // Only the Hilfe tab gets an icon; 0 means no drawable.
            val b = button(TABS[i], if (i == 3) R.drawable.dw_ui_hilfe else 0) { show(i) }
            // Width 0 with weight 1 splits the row into four equal tabs.
            tabs.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            tabButtons.add(b)
            content.addView(page)
            pages.add(page)
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.setBackgroundColor(getColor(R.color.dw_navy_900))
        root.addView(tabs)
        // Height 0 with weight 1 gives the pages all the height that the tab row leaves.
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Starting from the current count stops the first refresh from reading the file again for
        // no reason.
        shownCount = Recorder.count
        storedCount = store.count()
        show(0)
    }

    override fun onResume() {
        super.onResume()
        // post rather than postDelayed, so the status is filled at once on resume.
        handler.post(refresh)
    }

    override fun onPause() {
        handler.removeCallbacks(refresh)
        super.onPause()
    }

    private fun show(i: Int) {
        tab = i
        pages.forEachIndexed { k, p -> p.visibility = if (k == i) View.VISIBLE else View.GONE }
        tabButtons.forEachIndexed { k, b ->
            b.setTextColor(getColor(if (k == i) R.color.dw_gold else R.color.dw_text))
        }
        // Switching to Karte reloads every row and resets the view (keepView = false); the status
        // refresh passes true instead.
        if (i == 1) map.setData(store.readAll(), keepView = false)
        if (i == 2) reportText.text = Report.build(store.readAll())
    }

    // ---- Messung ----

    private fun messungPage(): View {
        // Labels such as "5 s"; the button at interval's index starts checked.
        val group = radios(Const.INTERVALS.map { "$it s" }, Const.INTERVALS.indexOf(interval)) {
            interval = Const.INTERVALS[it]
        }
        status = text("")
        return column(
            text("Abstand zwischen zwei Messungen"), group,
            button("Starten", R.drawable.dw_ui_starten) { start() },
            button("Beenden", R.drawable.dw_ui_abbrechen) {
                // Stopping is a plain startService with ACTION_STOP; only starting uses
                // startForegroundService.
                startService(Intent(this, RecorderService::class.java).setAction(RecorderService.ACTION_STOP))
            },
            status,
            button("Alle Messungen löschen", 0) { confirmClear() }
        )
    }

    private fun start() {
        // With fine location already granted, the service starts without asking.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startRecorder()
            return
        }
        val perms = arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Notification permission exists only from API 33, so it is requested only there.
        if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        requestPermissions(perms.toTypedArray(), REQ_START)
    }

    /** Also without permission: the service then notes "Standortfreigabe fehlt." and stops. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored; grant or denial is not checked here.
        if (requestCode == REQ_START) startRecorder()
    }

    private fun startRecorder() {
        // The interval travels as an extra, read by the service under EXTRA_INTERVAL.
        startForegroundService(
            Intent(this, RecorderService::class.java).putExtra(RecorderService.EXTRA_INTERVAL, interval)
        )
    }

    /** Runs every second; the file is read again only when a new row was recorded. */
    private fun showStatus() {
        // Cheap check every second; the file is parsed only after Recorder.count moves, e.g. from
        // 0 to 1.
        if (Recorder.count != shownCount) {
            shownCount = Recorder.count
            // One read gives both the stored count and, if Karte is showing, the map data, which
            // keeps the user's pan and zoom.
            val rows = store.readAll()
            storedCount = rows.size
            if (tab == 1) map.setData(rows, keepView = true)
        }
        val sb = StringBuilder(if (Recorder.running) "Messung läuft." else "Keine Messung aktiv.")
        sb.append("\n${Recorder.count} gespeichert, ${Recorder.skipped} ohne Standort verworfen.")
        Recorder.last?.let {
            // A missing dBm drops the whole ", … dBm" part instead of printing null.
            val dbm = if (it.dbm != null) ", ${it.dbm} dBm" else ""
            sb.append("\nZuletzt: ${Net.label(it.net)}$dbm, Stufe ${it.level} (${Level.label(it.level)})")
        }
        if (Recorder.note.isNotEmpty()) sb.append("\n${Recorder.note}")
        sb.append("\nGespeicherte Messungen: $storedCount")
        status.text = sb
    }

    private fun confirmClear() {
        AlertDialog.Builder(this)
            .setMessage("Alle gespeicherten Messungen löschen?")
            .setPositiveButton("Löschen") { _, _ ->
                toast(if (store.clear()) "Alle Messungen gelöscht." else "Löschen fehlgeschlagen.")
                // Recounts even after a failed clear, so the status shows what is really left, and
                // shows it now rather than on the next tick.
                storedCount = store.count()
                showStatus()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    // ---- Karte ----

    private fun kartePage(): View {
        // Assigned before the filter radios below, whose initial check already calls
        // map.setFilter.
        map = MapView(this)
        cellText = text("Zelle antippen für Details.")
        map.onCell = { cellText.text = it }
        // Index 0 ("Alle") means no filter (null); index k picks Net.ALL[k - 1].
        val filter = radios(listOf("Alle", *Net.ALL), 0) { map.setFilter(if (it == 0) null else Net.ALL[it - 1]) }
        val options = LinearLayout(this)
        // Checkboxes start unchecked and report only changes, so the map keeps its own settings
        // until the first click.
        options.addView(check("Punkte") { map.setPoints(it) })
        options.addView(check("Werte (dBm)") { map.setShowValues(it) })
        options.addView(check("Farbe nach Netz") { map.setColorByNet(it) })
        val page = column(filter, options, button("Ansicht zurücksetzen", 0) { map.resetView() })
        // The map takes all height left under the controls, and the cell text stays below it.
        page.addView(map, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        page.addView(cellText)
        return page
    }

    /** A row of choices; [pick] gets the index of the one checked, starting with [checked]. */
    private fun radios(labels: List<String>, checked: Int, pick: (Int) -> Unit) =
        RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            labels.forEachIndexed { i, label ->
                val r = RadioButton(this@MainActivity).apply {
                    // Each button needs its own id, because RadioGroup keeps the buttons exclusive
                    // by id.
                    text = label; id = View.generateViewId(); setTextColor(getColor(R.color.dw_text))
                }
                addView(r)
                // Registered before the initial check, so pick also runs once for [checked] while
                // the page is being built.
                r.setOnCheckedChangeListener { _, on -> if (on) pick(i) }
                if (i == checked) r.isChecked = true
            }
        }

    private fun check(label: String, on: (Boolean) -> Unit) = CheckBox(this).apply {
        text = label
        setTextColor(getColor(R.color.dw_text))
        setOnCheckedChangeListener { _, checked -> on(checked) }
    }

    // ---- Bericht ----

    private fun berichtPage(): View {
        // Stays empty until show(2) fills it from the current rows.
        reportText = text("")
        return scroll(column(
            button("CSV exportieren", R.drawable.dw_ui_exportieren) { export(REQ_CSV, "text/csv", Const.FILE) },
            button("GPX exportieren", R.drawable.dw_ui_exportieren) {
                export(REQ_GPX, "application/gpx+xml", "messungen.gpx")
            },
            reportText
        ))
    }

    private fun export(request: Int, type: String, name: String) {
        // The user chooses the target; EXTRA_TITLE only suggests a file name, and the request code
        // tells onActivityResult which format to write.
        val pick = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type).putExtra(Intent.EXTRA_TITLE, name)
        startActivityForResult(pick, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled pickers, a missing URI and unrelated request codes write nothing.
        if (resultCode != RESULT_OK || uri == null || (requestCode != REQ_CSV && requestCode != REQ_GPX)) return
        val body = if (requestCode == REQ_CSV) store.exportText() else Gpx.build(store.readAll())
        val ok = try {
            // A null stream leaves ok false; use closes the stream, and any write error becomes
            // false in the catch.
            contentResolver.openOutputStream(uri)?.use { it.write(body.toByteArray(Charsets.UTF_8)) } != null
        } catch (e: Exception) {
            false
        }
        toast(if (ok) "Export gespeichert." else "Export fehlgeschlagen.")
    }

    // ---- Hilfe ----

    private fun hilfePage(): View {
        // Both raw texts are read once in onCreate and joined with a blank line.
        val help = listOf(R.raw.nutzung, R.raw.installation).joinToString("\n\n") { id ->
            resources.openRawResource(id).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
        return scroll(column(text(help)))
    }

    // ---- Bausteine ----

    private fun text(s: String) = TextView(this).apply {
        text = s
        setTextColor(getColor(R.color.dw_text))
        // Raw pixels here, unlike the dp-based padding in column.
        setPadding(0, 8, 0, 8)
    }

    private fun button(label: String, icon: Int, click: () -> Unit) = Button(this).apply {
        text = label
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        setOnClickListener { click() }
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // 12 dp in pixels, e.g. density 2 gives 24 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        views.forEach { addView(it) }
    }

    private fun scroll(v: View) = ScrollView(this).apply { addView(v) }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        private val TABS = arrayOf("Messung", "Karte", "Bericht", "Hilfe")
        // Three distinct codes, so the permission result and the two export results cannot be
        // confused.
        private const val REQ_START = 1
        private const val REQ_CSV = 2
        private const val REQ_GPX = 3
    }
}
