/*
 * Writes samples as a GPX 1.1 document with one track. Points are sorted by time and split into
 * segments wherever consecutive timestamps lie more than GAP_MS apart. Each point gets the ISO
 * time from Csv.iso. Its name and description are built from network, dBm, level, accuracy and
 * operator, with text passed through Xml.esc.
 */
package de.welranex.netzatlas

import java.util.Locale

object Gpx {
    // Lücke größer als 5 Minuten beginnt ein neues Track-Segment.
    const val GAP_MS = 5 * 60 * 1000L

    fun build(samples: List<Sample>): String {
        val sb = StringBuilder()
        sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        sb.append("""<gpx version="1.1" creator="DW Netz-Atlas ${Const.VERSION}" xmlns="http://www.topografix.com/GPX/1/1">""").append('\n')
        sb.append("  <trk>\n    <name>Netz-Atlas Messungen</name>\n")
        var prev = Long.MIN_VALUE; var open = false
        for (s in samples.sortedBy { it.time }) {
            // The !open test short-circuits, so the MIN_VALUE start never enters the subtraction;
            // a six-minute gap between points opens a new segment.
            val newSeg = !open || s.time - prev > GAP_MS
            if (newSeg) { if (open) sb.append("    </trkseg>\n"); sb.append("    <trkseg>\n"); open = true }
            prev = s.time
            sb.append("      <trkpt lat=\"").append(String.format(Locale.ROOT, "%.6f", s.lat))
                .append("\" lon=\"").append(String.format(Locale.ROOT, "%.6f", s.lon)).append("\">")
                .append("<time>").append(Csv.iso(s.time)).append("</time>")
                .append("<name>").append(Xml.esc(s.net)).append(if (s.dbm != null) " ${s.dbm} dBm" else "").append("</name>")
                .append("<desc>Mobilfunknetz ").append(Xml.esc(s.net))
                .append(", Signalstärke (dBm) ").append(s.dbm?.toString() ?: "-")
                .append(", Stufe ").append(s.level)
                .append(", Genauigkeit ").append(String.format(Locale.ROOT, "%.0f", s.acc)).append(" m")
                .append(if (s.op.isNotEmpty()) ", " + Xml.esc(Csv.safeText(s.op)) else "")
                .append("</desc></trkpt>\n")
        }
        // Without samples no segment is ever opened, which leaves an empty track.
        if (open) sb.append("    </trkseg>\n")
        sb.append("  </trk>\n</gpx>\n")
        return sb.toString()
    }
}
