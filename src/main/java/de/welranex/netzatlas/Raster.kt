package de.welranex.netzatlas

import kotlin.math.floor

/** Fasst Messungen in quadratische Rasterzellen zusammen. */
object Raster {
    fun filterNet(samples: List<Sample>, net: String?): List<Sample> =
        if (net == null) samples else samples.filter { it.net == net }

    /** Bins as MapView.tapAt does, with floor, so negative coordinates land in the right cell. */
    fun build(samples: List<Sample>, proj: Geo.Proj, cellM: Double): List<Cell> {
        val cells = LinkedHashMap<Pair<Int, Int>, Cell>()
        for (s in samples) {
            val cx = floor(proj.x(s.lon) / cellM).toInt()
            val cy = floor(proj.y(s.lat) / cellM).toInt()
            val c = cells.getOrPut(cx to cy) { Cell(cx, cy) }
            c.n++
            c.sumLevel += s.level
            if (s.level == 0) c.zero++
            s.dbm?.let { c.sumDbm += it; c.dbmCount++ }
            c.nets[s.net] = (c.nets[s.net] ?: 0) + 1
        }
        return cells.values.toList()
    }
}
