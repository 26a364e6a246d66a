/*
 * Appends samples to one CSV file, writing the header only when the file is new or empty, and
 * reads them back through `Csv.parse`.
 */
package de.welranex.netzatlas

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Persists measurement rows to one CSV file in internal storage, appending. */
class SampleStore(private val file: File) {

    @Synchronized
    @Throws(IOException::class)
    fun append(s: Sample) {
        val fresh = !file.exists() || file.length() == 0L
        file.parentFile?.mkdirs()
        // If a previous write left no trailing newline, one is added first so the new row doesn't
        // join the last one.
        val sep = if (fresh) Csv.HEADER + "\n"
                  else if (endsWithNewline()) "" else "\n"
        file.appendText(sep + Csv.line(s) + "\n", Charsets.UTF_8)
    }

    // An unreadable file is treated as already ending with a newline.
    private fun endsWithNewline(): Boolean = try {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(raf.length() - 1)
            raf.read() == '\n'.code
        }
    } catch (e: IOException) {
        true
    }

    @Synchronized
    fun readAll(): List<Sample> {
        if (!file.exists()) return emptyList()
        // Any line for which `Csv.parse` returns null is dropped.
        return file.readLines(Charsets.UTF_8).mapNotNull { Csv.parse(it) }
    }

    @Synchronized
    fun count(): Int = readAll().size

    @Synchronized
    fun clear(): Boolean {
        if (!file.exists()) return true
        return file.delete()
    }

    fun exportText(): String {
        // Rebuilds the text from the parsed rows with a fresh header, so lines that fail to parse
        // are left out of the export.
        val sb = StringBuilder(Csv.HEADER + "\n")
        readAll().forEach { sb.append(Csv.line(it)).append('\n') }
        return sb.toString()
    }
}
