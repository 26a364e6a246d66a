/*
 * Converts samples to and from nine-field CSV rows. line writes numbers in a fixed locale and adds
 * a cleaned, quoted operator. parse splits a row with split, checks every field and drops any row
 * that fails, so a row written by line reads back as a Sample.
 */
package de.welranex.netzatlas

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Csv {
    const val HEADER = "zeit_utc,unix_ms,breite,laenge,genauigkeit_m,netzart,dbm,stufe,anbieter"

    fun iso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    // Steuerzeichen raus und Tabellenkalkulations-Formel-Einleiter entschärfen.
    fun safeText(raw: String?): String {
        // Control characters and DEL become spaces before trimming and cutting to 40 chars, so a
        // newline in a name cannot break the row.
        val s = (raw ?: "").map { if (it < ' ' || it == '\u007F') ' ' else it }
            .joinToString("").trim().take(40)
        // A leading =, +, - or @ gets an apostrophe prefix, e.g. "=SUM" becomes "'=SUM".
        return if (s.isNotEmpty() && s[0] in "=+-@") "'$s" else s
    }

    private fun quote(s: String) =
        if (s.contains(',') || s.contains('"')) "\"" + s.replace("\"", "\"\"") + "\"" else s

    fun line(s: Sample): String = listOf(
        iso(s.time), s.time.toString(),
        String.format(Locale.ROOT, "%.6f", s.lat),
        String.format(Locale.ROOT, "%.6f", s.lon),
        String.format(Locale.ROOT, "%.1f", s.acc),
        s.net,
        s.dbm?.toString() ?: "",
        s.level.toString(),
        quote(safeText(s.op))
    ).joinToString(",")

    // Minimaler, aber korrekter CSV-Splitter mit Anführungszeichen-Feldern.
    fun split(line: String): List<String> {
        val f = ArrayList<String>(); val b = StringBuilder(); var q = false; var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, a doubled quote is one literal quote; i is bumped here and again
                // below so both characters are skipped.
                q && c == '"' && i + 1 < line.length && line[i + 1] == '"' -> { b.append('"'); i++ }
                c == '"' -> q = !q
                c == ',' && !q -> { f.add(b.toString()); b.setLength(0) }
                else -> b.append(c)
            }
            i++
        }
        f.add(b.toString()); return f
    }

    fun parse(line: String): Sample? {
        if (line.isBlank() || line.startsWith("zeit_utc")) return null
        val f = split(line.trimEnd('\r'))
        // Quoted commas stay inside their field, so any other field count means a malformed row.
        if (f.size != 9) return null
        val t = f[1].toLongOrNull() ?: return null
        val lat = f[2].toDoubleOrNull() ?: return null
        val lon = f[3].toDoubleOrNull() ?: return null
        val acc = f[4].toFloatOrNull() ?: return null
        val net = f[5]
        val lvl = f[7].toIntOrNull() ?: return null
        if (!Quality.validPos(lat, lon) || !Net.valid(net) || lvl !in 0..4) return null
        // An empty dBm field stands for no value and gives null; a non-empty field that is not a
        // number rejects the row.
        val dbm = if (f[6].isEmpty()) null else f[6].toIntOrNull() ?: return null
        return Sample(t, lat, lon, acc, net, dbm, lvl, f[8])
    }
}
