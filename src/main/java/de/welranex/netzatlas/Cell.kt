/*
 * Accumulates the samples that fall into one grid square, and its getters derive the mean level,
 * the mean dBm and the most-counted network from the running sums.
 */
package de.welranex.netzatlas

import kotlin.math.roundToInt

class Cell(val cx: Int, val cy: Int) {
    var n = 0
    var sumLevel = 0
    var zero = 0
    var sumDbm = 0
    var dbmCount = 0
    val nets = HashMap<String, Int>()
    val meanDbm get() = if (dbmCount == 0) -110 else sumDbm / dbmCount
    val mean get() = if (n == 0) 0.0 else sumLevel.toDouble() / n
    val level get() = mean.roundToInt().coerceIn(0, 4)
    /**
     * A square counts as a hole once zero reaches half of n, e.g. zero 2 and n 4 gives 4 >= 4.
     */
    val hole get() = n > 0 && zero * 2 >= n
    val dominantNet get() = nets.entries.maxByOrNull { it.value }?.key ?: Net.NONE
}
