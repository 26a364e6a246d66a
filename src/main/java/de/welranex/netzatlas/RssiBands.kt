/*
 * Picks one of four colors by dBm threshold; exactly -70 falls into the second band.
 */
package de.welranex.netzatlas

/** Maps a signal strength in dBm to a display color, from green (strong) to grey (weakest). */
object RssiBands {
    fun color(dbm: Int): Int = when {
        dbm > -70 -> 0xFF3DC97A.toInt()
        dbm >= -85 -> 0xFFE8B83A.toInt()
        dbm >= -100 -> 0xFFFF6B7A.toInt()
        else -> 0xFFA8B6D0.toInt()
    }
}
