package de.welranex.netzatlas

import kotlin.math.abs

/** Regeln, welche Standorte und Signalwerte gespeichert werden. */
object Quality {
    /**
     * A best fix older than the shortest interval (5 s) is replaced by the next one, whatever its
     * accuracy, so the stored position follows a moving phone.
     */
    private const val STALE_MS = 5_000L

    fun validPos(lat: Double, lon: Double) =
        lat.isFinite() && lon.isFinite() && abs(lat) <= 90.0 && abs(lon) <= 180.0

    /** A radius of 0 means the fix carries no accuracy; NaN fails both comparisons. */
    fun acceptFix(lat: Double, lon: Double, acc: Float) =
        validPos(lat, lon) && acc > 0f && acc <= Const.MAX_ACC

    fun prefer(curAcc: Float?, ageMs: Long, newAcc: Float) =
        curAcc == null || ageMs > STALE_MS || newAcc <= curAcc

    /** CellInfo.UNAVAILABLE (Int.MAX_VALUE) and values outside real 2G–5G readings give null. */
    fun dbmOrNull(dbm: Int): Int? = if (dbm in -160..-20) dbm else null
}
