/*
 * Tests the pure helpers without the Android runtime: Quality limits, Raster binning, Csv parsing
 * and escaping, Gpx segments, SampleStore repair and Report figures. Each test builds its rows
 * through one helper with a fixed accuracy. Only the store test touches a file, which lives in a
 * per-test temporary folder.
 */
package de.welranex.netzatlas

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules that recording, map, report and export rest on. */
class RulesTest {
    /**
     * A fresh folder for each test, removed afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    private fun sample(t: Long, lat: Double, lon: Double, net: String = "4G", dbm: Int? = -90, level: Int = 3, op: String = "") =
        Sample(t, lat, lon, 10f, net, dbm, level, op)

    @Test fun qualityBoundsAccuracyAndStaleness() {
        // Bounds are inclusive: ±90 and ±180 pass, and anything just beyond them fails.
        assertTrue(Quality.validPos(-90.0, 180.0))
        assertFalse(Quality.validPos(90.01, 0.0))
        assertFalse(Quality.validPos(0.0, -180.01))
        assertFalse(Quality.validPos(Double.NaN, 0.0))

        assertTrue(Quality.acceptFix(52.0, 13.0, Const.MAX_ACC))
        assertFalse(Quality.acceptFix(52.0, 13.0, 100.5f))
        assertFalse(Quality.acceptFix(52.0, 13.0, 0f))
        assertFalse(Quality.acceptFix(95.0, 13.0, 10f))

        assertTrue(Quality.prefer(null, Long.MAX_VALUE, 50f))
        // An equal accuracy replaces the fix; a worse one is accepted only once the current fix is
        // older than 5 s (6 000 ms here).
        assertTrue(Quality.prefer(5f, 2_000L, 5f))
        assertFalse(Quality.prefer(5f, 2_000L, 20f))
        assertTrue(Quality.prefer(5f, 6_000L, 20f))

        assertNull(Quality.dbmOrNull(Int.MAX_VALUE))
        // -5 and -200 lie outside -160..-20, so both give null.
        assertNull(Quality.dbmOrNull(-5))
        assertNull(Quality.dbmOrNull(-200))
        assertEquals(-85, Quality.dbmOrNull(-85))
    }

    @Test fun rasterBinsWithFloorAndCountsCells() {
        val proj = Geo.Proj(50.0, 10.0)
        // 111 320 m per degree of latitude; -30 m over 100 m cells is -0.3, and floor gives -1
        // where truncation would give 0.
        val south = 50.0 - 30.0 / 111_320.0          // 30 m south of the origin: row -1, not 0
        val rows = listOf(
            sample(1, south, 10.0, net = "4G", dbm = -90, level = 2),
            sample(2, south, 10.0, net = "4G", dbm = null, level = 0),
            sample(3, 50.0 + 150.0 / 111_320.0, 10.0, net = "2G", dbm = -100, level = 1)
        )
        val cells = Raster.build(rows, proj, 100.0)
        assertEquals(2, cells.size)
        val c = cells.single { it.cy == -1 }
        assertEquals(0, c.cx)
        // Levels 2 + 0 give a sum of 2 with one zero; only one of the two rows has a dBm value.
        assertEquals(2, c.n); assertEquals(2, c.sumLevel); assertEquals(1, c.zero)
        assertEquals(-90, c.sumDbm); assertEquals(1, c.dbmCount); assertEquals(2, c.nets["4G"])
        assertTrue(c.hole)
        // 150 m north is 1.5 cells, which lands in row 1.
        assertEquals(1, cells.single { it.cy == 1 }.n)

        assertEquals(listOf(rows[2]), Raster.filterNet(rows, "2G"))
        assertEquals(rows, Raster.filterNet(rows, null))
    }

    @Test fun csvDropsBadRowsAndSplitsQuotes() {
        val good = Csv.line(sample(1_700_000_000_000, 52.5, 13.4, op = "Netz, \"eins\""))
        assertEquals("Netz, \"eins\"", Csv.parse(good)!!.op)
        // A doubled quote inside a quoted field stands for one quote, and the comma inside it does
        // not split.
        assertEquals(listOf("a", "b,\"c\"", "", "d"), Csv.split("a,\"b,\"\"c\"\"\",,d"))

        val base = sample(1, 52.5, 13.4)
        assertNull(Csv.parse(Csv.line(base).substringBeforeLast(',')))   // 8 columns
        // Latitude out of range, an unknown net name, level 5 and non-numeric dBm each drop the
        // row.
        assertNull(Csv.parse(Csv.line(base.copy(lat = 91.0))))
        assertNull(Csv.parse(Csv.line(base.copy(net = "lte"))))
        assertNull(Csv.parse(Csv.line(base.copy(level = 5))))
        assertNull(Csv.parse(Csv.line(base).replace(",-90,", ",stark,")))
        // An empty dBm column still parses, with dbm as null.
        assertNull(Csv.parse(Csv.line(base.copy(dbm = null)))!!.dbm)
        // A leading "=" gets an apostrophe, and the trailing newline is gone.
        assertEquals("'=SUMME(A1)", Csv.safeText("=SUMME(A1)\n"))
    }

    @Test fun gpxSplitsSegmentsOverGapsAndEscapes() {
        val t = 1_700_000_000_000
        val gpx = Gpx.build(listOf(
            sample(t, 52.0, 13.0, op = "A&B <Netz>"),
            sample(t + 60_000, 52.001, 13.0),
            sample(t + 60_000 + Gpx.GAP_MS + 1, 52.002, 13.0)
        ))
        // The last step exceeds Gpx.GAP_MS by 1 ms, which opens a second segment; all three points
        // stay.
        assertEquals(2, Regex("<trkseg>").findAll(gpx).count())
        assertEquals(3, Regex("<trkpt ").findAll(gpx).count())
        assertTrue(gpx.contains("A&amp;B &lt;Netz&gt;"))
        assertFalse(Gpx.build(emptyList()).contains("<trkseg>"))
    }

    @Test fun storeWritesHeaderOnceRepairsNewlineAndDropsBadRows() {
        val file = tmp.root.resolve("messungen.csv")
        val store = SampleStore(file)
        store.append(sample(1, 52.0, 13.0))
        // A broken line and a row without a final newline, appended by hand.
        file.appendText("kaputt,1,2\n" + Csv.line(sample(2, 52.0, 13.0)))   // no final newline
        // Must start on a fresh line, or row 2 and row 3 would merge.
        store.append(sample(3, 52.0, 13.0))
        val lines = file.readLines()
        assertEquals(Csv.HEADER, lines[0])
        assertEquals(1, lines.count { it == Csv.HEADER })
        assertEquals(listOf(1L, 2L, 3L), store.readAll().map { it.time })
        assertEquals(Csv.HEADER, store.exportText().lines()[0])
        // Header plus three good rows; the broken line is left out.
        assertEquals(4, store.exportText().trim().lines().size)
    }

    @Test fun reportFiguresAndPathLength() {
        val t = 1_700_000_000_000
        val rows = listOf(
            sample(t, 52.0, 13.0, dbm = -80, level = 3, op = "Netz A"),
            sample(t + 10_000, 52.001, 13.0, dbm = -100, level = 0, op = "Netz A"),
            sample(t + 20_000, 52.03, 13.0, net = "2G", dbm = null, level = 1)   // 3 km jump
        )
        val step = Geo.distance(52.0, 13.0, 52.001, 13.0)
        assertEquals(step, Geo.pathLength(rows), 0.01)
        val r = Report.build(rows)
        assertTrue(r, r.contains("Messungen: 3\n"))
        assertTrue(r, r.contains("Funkloch-Anteil (Stufe 0): 33 %"))
        assertTrue(r, r.contains("4G (LTE): 2 (67 %)"))
        // The mean -90 comes from -80 and -100; the row without dBm is not counted.
        assertTrue(r, r.contains("Mittel -90 dBm, schwächste -100 dBm, stärkste -80 dBm"))
        // Levels 3 and 0 average 1,5, printed with a decimal comma; one hole out of two is 50 %.
        assertTrue(r, r.contains("Netz A: 2 Messungen, mittlere Stufe 1,5, Funkloch 50 %"))
        assertTrue(Report.build(emptyList()).startsWith("Noch keine Messungen"))
    }
}
