/*
 * Builds a German plain-text summary of the measurements: count, time span, approximate path
 * length and share of level-0 samples, then counts per network code, per signal level, dBm
 * statistics and per-operator figures. Sections with no data (dBm, operator names) are left out.
 */
package de.welranex.netzatlas

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Textbericht mit einer Zusammenfassung der Messungen.
 */
object Report {
    /**
     * Rounds to whole percent, e.g. 1 of 3 gives 33.3, which becomes "33 %"; a total of 0 yields
     * "0 %" instead of dividing by zero.
     */
    private fun pct(part: Int, total: Int): String =
        if (total == 0) "0 %" else "${(part * 100.0 / total).roundToInt()} %"

    fun build(samples: List<Sample>): String {
        if (samples.isEmpty())
            return "Noch keine Messungen. Starten Sie auf dem Register Messung eine Messung."

        // This sorted copy only supplies the first and last time.
        val s = samples.sortedBy { it.time }
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
        val sb = StringBuilder()

        sb.append("Messungen: ${samples.size}\n")
        sb.append("Zeitraum: ${fmt.format(Date(s.first().time))} bis ${fmt.format(Date(s.last().time))}\n")
        sb.append("Wegstrecke (ungefähr): ${Geo.lenText(Geo.pathLength(samples))}\n")
        sb.append("Funkloch-Anteil (Stufe 0): ${pct(samples.count { it.level == 0 }, samples.size)}\n\n")

        sb.append("Mobilfunknetz\n")
        // Samples whose network code is not in this list are not counted here.
        for (code in Net.ALL + Net.NONE) {
            val n = samples.count { it.net == code }
            if (n > 0) sb.append("  ${Net.label(code)}: $n (${pct(n, samples.size)})\n")
        }

        sb.append("\nSignalstufe (vom Gerät gemeldet)\n")
        // All five levels are printed, even with a count of 0.
        for (l in 4 downTo 0) {
            val n = samples.count { it.level == l }
            sb.append("  Stufe $l ${Level.label(l)}: $n (${pct(n, samples.size)})\n")
        }

        // Null values are dropped, so the mean, minimum and maximum cover only samples that carry
        // a dBm value.
        val dbm = samples.mapNotNull { it.dbm }
        if (dbm.isNotEmpty()) {
            sb.append("\nSignalstärke (dBm): Mittel ${dbm.average().roundToInt()} dBm, ")
            sb.append("schwächste ${dbm.min()} dBm, stärkste ${dbm.max()} dBm\n")
        }

        val ops = samples.filter { it.op.isNotEmpty() }
        if (ops.isNotEmpty()) {
            sb.append("\nNach Netzname (Orientierung, keine Zusage)\n")
            // Operators with the most samples are listed first.
            ops.groupBy { it.op }.entries.sortedByDescending { it.value.size }.forEach { (op, list) ->
                val mean = "%.1f".format(Locale.GERMANY, list.map { it.level }.average())
                val dead = list.count { it.level == 0 }
                sb.append("  $op: ${list.size} Messungen, ")
                sb.append("mittlere Stufe $mean, Funkloch ${pct(dead, list.size)}\n")
            }
        }
        return sb.toString()
    }
}
