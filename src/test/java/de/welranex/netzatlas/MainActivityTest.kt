/*
 * Drives MainActivity the way a user would: it finds views by their visible label, clicks them,
 * advances the main looper's clock and reads the shown text back. Recorder is a process-wide
 * object, so every field is reset before each test. The test and the activity reach the same file
 * through separate SampleStore instances. RecorderService is run by building it with the intent
 * that the activity handed to startService. Telephony and location shadows supply the cells and
 * fixes that the service reads.
 */
package de.welranex.netzatlas

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthGsmBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Each job as a user runs it from MainActivity; Robolectric's shadows play GPS and radio. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new store on the same file the activity uses, so rows appended here are the rows the
     * activity reads.
     */
    private val store get() = SampleStore(File(app.filesDir, Const.FILE))

    @Before fun reset() {
        // Recorder keeps its values across tests in one JVM; without this, counts from one test
        // would leak into the next.
        Recorder.running = false; Recorder.count = 0; Recorder.skipped = 0; Recorder.last = null; Recorder.note = ""
    }

    /**
     * setup() creates, starts and resumes the activity, so the one-second refresh is already
     * posted.
     */
    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Advances the paused main looper's clock and runs whatever becomes due, such as the refresh
     * loop.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun screen(a: Activity) =
        views(a.window.decorView).filter { it is TextView && it.isShown }.joinToString("\n") { (it as TextView).text }

    private fun click(a: Activity, label: String) =
        views(a.window.decorView).first { it is TextView && it.text == label && it.isShown }.performClick()

    private fun lte(dbm: Int, registered: Boolean = true): CellInfo = CellInfoLteBuilder.newBuilder()
        .setRegistered(registered)
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build()).build()

    private fun runService(intent: Intent) =
        Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)

    /** Two rows at one place (one a hole), one 2G row 700 m east; all on one latitude. */
    private fun storeThreeRows() {
        // Levels 3, 0 and 1: one hole among three rows, which the report prints as 33 %.
        store.append(Sample(1, 52.0, 13.0, 5f, "4G", -80, 3, ""))
        store.append(Sample(2, 52.0, 13.0, 5f, "4G", -90, 0, ""))
        store.append(Sample(3, 52.0, 13.01, 5f, "2G", -100, 1, ""))
    }

    @Test fun startWithFiveSecondsRecordsARow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = launch()
        // "5 s" sets the interval to 5, and with permission granted Starten starts the service
        // directly.
        click(a, "5 s"); click(a, "Starten")
        val intent = shadowOf(app).nextStartedService
        assertEquals(5, intent.getIntExtra(RecorderService.EXTRA_INTERVAL, 0))

        val tm = app.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setCallbackCellInfos(listOf(lte(-95)))
        shadowOf(tm).setNetworkOperatorName("Testnetz")
        runService(intent)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.40; accuracy = 8f
            // Both clocks are set to now, so the fix is current when the service sees it.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Three seconds of posted work on the main looper; afterwards exactly one row must be in
        // the file.
        idle(3_000)

        val rows = store.readAll()
        assertEquals(1, rows.size)
        assertEquals("4G", rows[0].net); assertEquals(-95, rows[0].dbm); assertEquals("Testnetz", rows[0].op)
        // One more second lets the refresh see the new count and rewrite the status.
        idle(1_000)
        val s = screen(a)
        assertTrue(s, s.contains("Messung läuft.\n1 gespeichert, 0 ohne Standort verworfen."))
        assertTrue(s, s.contains("Zuletzt: 4G (LTE), -95 dBm"))
        assertTrue(s, s.contains("Gespeicherte Messungen: 1"))
    }

    @Test fun startWithoutPermissionShowsTheNote() {
        val a = launch()
        click(a, "Starten")
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // Answers the request with a denial, yet the activity still starts the service, which must
        // leave the note and not run.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        runService(shadowOf(app).nextStartedService)
        idle(1_000)
        assertTrue(screen(a).contains("Standortfreigabe fehlt."))
        assertFalse(Recorder.running)
    }

    @Test fun beendenStopsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Started before the activity exists, so Recorder.running is already true.
        val service = runService(Intent(app, RecorderService::class.java))
        assertTrue(Recorder.running)
        val a = launch()
        click(a, "Beenden")
        val stop = shadowOf(app).nextStartedService
        assertEquals(RecorderService.ACTION_STOP, stop.action)
        // Delivers the stop intent to the running service by hand, as the system would.
        service.get().onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()   // what Android does after stopSelf
        assertFalse(Recorder.running)
    }

    @Test fun deleteAfterConfirmation() {
        store.append(Sample(1, 52.0, 13.0, 5f, "4G", -90, 3, ""))
        val a = launch()
        click(a, "Alle Messungen löschen")
        assertEquals(1, store.count())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(0, store.count())
        assertTrue(screen(a).contains("Gespeicherte Messungen: 0"))
    }

    @Test fun hilfeShowsBothTexts() {
        val a = launch()
        click(a, "Hilfe")
        val s = screen(a)
        assertTrue(s.contains("So nutzen Sie den Netz-Atlas"))
        assertTrue(s.contains("Installation und Freigaben"))
    }

    @Test fun karteTapsDescribeCellsAndFilterByNet() {
        storeThreeRows()
        val a = launch()
        click(a, "Karte")
        idle(0)
        val map = views(a.window.decorView).single { it is MapView }
        fun tap(x: Float, y: Float) {
            val t = SystemClock.uptimeMillis()
            // Down and up at the same point, 50 ms apart, make a tap.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        }
        // The fit puts the western place at the left margin (24 dp), half way down.
        val west = 24 * a.resources.displayMetrics.density
        tap(west, map.height / 2f)
        assertTrue(screen(a), screen(a).contains(": 2 Messungen. Mobilfunknetz: 4G (LTE)"))
        // A row recorded while the tab is open reaches the map with the next status refresh.
        store.append(Sample(4, 52.0, 13.0, 5f, "4G", -70, 4, "")); Recorder.count = 1
        // The refresh sees Recorder.count 1 against 0, reloads the rows and keeps the view, so the
        // same spot now hits three rows.
        idle(1_000)
        tap(west, map.height / 2f)
        assertTrue(screen(a).contains(": 3 Messungen."))
        // The top right corner lies away from both places.
        tap(map.width - 5f, 5f)
        assertTrue(screen(a).contains("Hier gibt es keine Messung"))
        // With only 2G rows left, the western cell is empty.
        click(a, "2G")
        tap(west, map.height / 2f)
        assertTrue(screen(a).contains("Hier gibt es keine Messung"))
    }

    @Test fun berichtShowsTheReport() {
        storeThreeRows()
        val a = launch()
        click(a, "Bericht")
        assertTrue(screen(a).contains("Messungen: 3\n"))
        // 1 of 3 rows at level 0.
        assertTrue(screen(a).contains("Funkloch-Anteil (Stufe 0): 33 %"))
    }

    @Test fun exportWritesCsvAndGpxToThePickedFile() {
        store.append(Sample(1_700_000_000_000, 52.0, 13.0, 5f, "4G", -80, 3, "Netz"))
        val a = launch()
        click(a, "Bericht")
        for ((label, type) in listOf("CSV exportieren" to "text/csv", "GPX exportieren" to "application/gpx+xml")) {
            click(a, label)
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
            assertEquals(type, pick.intent.type)
            val out = File(app.cacheDir, label)
            // Hands a file URI to onActivityResult, which writes the export there.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            val text = out.readText()
            // CSV must match the store's export exactly; GPX writes coordinates with six decimals.
            if (type == "text/csv") assertEquals(store.exportText(), text)
            else assertTrue(text, text.contains("<trkpt lat=\"52.000000\" lon=\"13.000000\">"))
        }
    }

    @Test fun cellPickRanksRegisteredCellsByGeneration() {
        val gsm = CellInfoGsmBuilder.newBuilder().setRegistered(true)
            .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build()
        val nr = CellInfoNrBuilder.newBuilder().setRegistered(false)
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).build()).build()
        // The unregistered 5G cell is ignored, registered 4G beats 2G, and of two LTE cells the
        // first stays even though it is weaker.
        val pick = CellPick.pick(listOf(gsm, nr, lte(-100), lte(-80)))!!
        assertEquals("4G", pick.net)
        assertEquals(-100, pick.dbm)      // on a tie the first stays
        assertEquals("2G", CellPick.pick(listOf(gsm, lte(-80, registered = false)))!!.net)
        // With no registered cell there is no pick.
        assertNull(CellPick.pick(listOf(nr)))
    }
}
