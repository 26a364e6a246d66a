/*
 * Runs a foreground recording loop that pairs a recent location fix with the current serving cell
 * and appends each pairing to a CSV file. Location updates arrive on the main looper and keep the
 * best fix in `fix`. Every interval the `tick` runnable calls `sample`, which checks that fix and
 * then reads cells asynchronously through `readCells` before storing. The `active` flag gates the
 * loop and late callbacks, while `Recorder` holds the counters and status text that the rest of
 * the app reads.
 */
package de.welranex.netzatlas

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.util.Log
import java.io.File

/** Foreground service that samples the cell + location in a steady loop. */
class RecorderService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var tm: TelephonyManager? = null
    private var lm: LocationManager? = null
    private var store: SampleStore? = null
    /**
     * Best fix seen so far, replaced only when `Quality.prefer` agrees; it is read by `sample`,
     * and all access happens on the main thread.
     */
    private var fix: Location? = null
    private var intervalMs = 10_000L
    private var active = false

    private val locListener = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            val cur = fix
            // The age is converted from nanoseconds to milliseconds: a fix taken 2,500,000,000 ns
            // ago is 2,500 ms old. With no current fix the age is Long.MAX_VALUE, so
            // `Quality.prefer` sees it as infinitely old.
            val ageMs = if (cur == null) Long.MAX_VALUE
                        else (SystemClock.elapsedRealtimeNanos() - cur.elapsedRealtimeNanos) / 1_000_000
            if (Quality.prefer(cur?.accuracy, ageMs, l.accuracy)) fix = l
        }
        @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private val tick = object : Runnable {
        override fun run() {
            // Once `onDestroy` clears `active`, a run that is already queued ends here and is not
            // posted again, which ends the loop.
            if (!active) return
            sample()
            handler.postDelayed(this, intervalMs)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start while recording is ignored, so only one `tick` chain ever runs.
        if (active) return START_NOT_STICKY

        // Only values listed in `Const.INTERVALS` are accepted, in seconds. If 30 is listed, an
        // extra of 30 gives 30,000 ms. A null intent or an unlisted value falls back to 10,000 ms.
        intervalMs = Const.INTERVALS.firstOrNull { it == intent?.getIntExtra(EXTRA_INTERVAL, 10) }
            ?.let { it * 1000L } ?: 10_000L

        // The channel must exist before `buildNotification`, which builds against `CHANNEL`.
        createChannel()
        val notification = buildNotification("Messung gestartet, warte auf Standort ...")
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIF_ID, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed: ${e.javaClass.simpleName}")
            Recorder.note = "Dienst konnte nicht gestartet werden."
            stopSelf()
            return START_NOT_STICKY
        }

        // This check runs after entering the foreground, so even the permission failure path stops
        // a service that has already posted its notification.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            Recorder.note = "Standortfreigabe fehlt."
            stopSelf()
            return START_NOT_STICKY
        }

        store = SampleStore(File(filesDir, Const.FILE))
        tm = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
        lm = getSystemService(LOCATION_SERVICE) as? LocationManager

        active = true
        Recorder.running = true
        Recorder.note = ""
        startLocation()
        // The first sample waits 3 s so that location updates have a chance to deliver a fix
        // first.
        handler.postDelayed(tick, 3_000L)
        return START_NOT_STICKY
    }

    private fun startLocation() {
        val m = lm ?: return
        // GPS and network are both requested, and both feed the same listener. A provider that is
        // missing or throws is skipped without stopping the other.
        for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (m.allProviders.contains(provider)) {
                    m.requestLocationUpdates(provider, 2_000L, 0f, locListener, Looper.getMainLooper())
                }
            } catch (e: Exception) {
                Log.w(TAG, "location $provider: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Calls `done` exactly once with the cells it found, or with an empty list. On API 29+ an
     * asynchronous refresh races a 4 s fallback to the cached `allCellInfo`. Everything runs on
     * the main thread, so `finished` needs no locking, and whichever result arrives first removes
     * the fallback.
     */
    private fun readCells(done: (List<CellInfo>) -> Unit) {
        val m = tm
        if (m == null) { done(emptyList()); return }
        var finished = false
        var fallback: Runnable? = null
        val complete = { list: List<CellInfo> ->
            if (!finished) {
                finished = true
                fallback?.let { handler.removeCallbacks(it) }
                done(list)
            }
        }
        val legacy = {
            try {
                @Suppress("DEPRECATION") val l = m.allCellInfo ?: emptyList()
                complete(l)
            } catch (e: Exception) {
                complete(emptyList())
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                fallback = Runnable { legacy() }
                handler.postDelayed(fallback, 4_000L)
                m.requestCellInfoUpdate(mainExecutor, object : TelephonyManager.CellInfoCallback() {
                    override fun onCellInfo(cells: MutableList<CellInfo>) = complete(cells)
                    // An error from the refresh reads the cached list right away instead of
                    // waiting for the 4 s fallback.
                    override fun onError(errorCode: Int, detail: Throwable?) = legacy()
                })
            } else {
                legacy()
            }
        } catch (e: Exception) {
            // If the request throws after the fallback was posted, `complete` still removes that
            // fallback, so `done` is not called twice.
            legacy()
        }
    }

    private fun sample() {
        val f = fix
        val ageMs = if (f == null) Long.MAX_VALUE
                    else (SystemClock.elapsedRealtimeNanos() - f.elapsedRealtimeNanos) / 1_000_000
        // A fix older than 30 s, such as one 35,000 ms old, or one that `Quality.acceptFix`
        // rejects, counts as skipped and no row is written.
        if (f == null || ageMs > 30_000L ||
            !Quality.acceptFix(f.latitude, f.longitude, f.accuracy)) {
            Recorder.skipped++
            update("Warte auf Standort. ${Recorder.count} gespeichert, ${Recorder.skipped} ohne Standort verworfen.")
            return
        }
        // The coordinates are captured now, so the row uses the fix as it stood at sampling time
        // even if `fix` changes during the cell read.
        val lat = f.latitude
        val lon = f.longitude
        val acc = f.accuracy
        readCells { cells ->
            if (!active) return@readCells
            val cell = CellPick.pick(cells)
            val net = cell?.net ?: Net.NONE
            val dbm = if (cell != null) Quality.dbmOrNull(cell.dbm) else null
            // With no cell, the row records "-", a null dBm and level 0. The level is clamped to
            // the 0..4 range.
            val level = (cell?.level ?: 0).coerceIn(0, 4)
            val provider = Csv.safeText(
                try {
                    tm?.networkOperatorName
                } catch (e: Exception) {
                    ""
                }
            )
            val sample = Sample(
                System.currentTimeMillis(), lat, lon, acc, net, dbm, level, provider
            )
            // The count and last sample are updated only after a successful append. A failed write
            // changes only `note`.
            try {
                store?.append(sample)
                Recorder.count++
                Recorder.last = sample
                val where = if (net == Net.NONE) "keine Zelle" else net
                val signal = if (dbm != null) ", $dbm dBm" else ""
                update("${Recorder.count} gespeichert. Zuletzt: $where$signal, Stufe $level")
            } catch (e: Exception) {
                Log.w(TAG, "store failed: ${e.javaClass.simpleName}")
                Recorder.note = "Speichern fehlgeschlagen."
            }
        }
    }

    private fun update(text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reusing `NOTIF_ID` replaces the foreground notification in place, and `setOnlyAlertOnce`
        // keeps each update silent.
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    private fun createChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL, "Messung", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Zeigt, dass der Netz-Atlas gerade Mobilfunk und Standort misst."
        }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Request codes 0 and 1 keep the two PendingIntents distinct. The stop intent comes back
        // through `onStartCommand`, which calls `stopSelf`.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, RecorderService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stopAction = Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
            "Beenden", stop
        ).build()
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Netz-Atlas misst (Standort aktiv)")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(stopAction)
            .build()
    }

    override fun onDestroy() {
        // Clearing `active` first makes any pending `readCells` callback discard its result.
        active = false
        handler.removeCallbacksAndMessages(null)
        try {
            lm?.removeUpdates(locListener)
        } catch (e: Exception) {
            Log.w(TAG, "remove updates: ${e.javaClass.simpleName}")
        }
        Recorder.running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * The value is read as seconds and multiplied by 1000 in `onStartCommand`.
         */
        const val EXTRA_INTERVAL = "interval_sec"
        const val ACTION_STOP = "de.welranex.netzatlas.STOP"
        private const val CHANNEL = "messung"
        private const val NOTIF_ID = 1
        private const val TAG = "DwNetzAtlas"
    }
}
