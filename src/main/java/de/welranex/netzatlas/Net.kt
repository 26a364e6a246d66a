/*
 * String codes for network generations, with "-" meaning no cell, plus their display labels.
 */
package de.welranex.netzatlas

/** Funknetz-Generationen der Zelle. "-" = keine Zelle. */
object Net {
    const val NONE = "-"
    const val G2 = "2G"
    const val G3 = "3G"
    const val G4 = "4G"
    const val G5 = "5G"

    val ALL = arrayOf(G2, G3, G4, G5)

    /**
     * Accepts NONE as well, although ALL lists only the four generations.
     */
    fun valid(s: String) = s == G2 || s == G3 || s == G4 || s == G5 || s == NONE

    /** Technik-Anzeige. */
    fun label(s: String) = when (s) {
        G2 -> "2G (GSM/CDMA)"
        G3 -> "3G (UMTS)"
        G4 -> "4G (LTE)"
        G5 -> "5G (NR)"
        else -> "keine Zelle"
    }
}
