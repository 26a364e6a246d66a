/*
 * Holds shared settings: the app version, the CSV file name, the accuracy limit and the interval
 * choices.
 */
package de.welranex.netzatlas

object Const {
    const val VERSION = "1.1.1"
    const val FILE = "messungen.csv"
    const val MAX_ACC = 100f
    val INTERVALS = intArrayOf(5, 10, 30)
}
