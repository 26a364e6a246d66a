package de.welranex.netzatlas

/**
 * Eine Messung. Die [time] ist Unix-Millisekunden, [lat]/[lon] sind Breite und Länge,
 * [acc] (Genauigkeits-Radius) in Metern, [dbm] kann null sein, [level] ist die
 * Signalstufe 0..4. [op] ist der Netzname, kann leer sein.
 */
data class Sample(
    val time: Long,
    val lat: Double,
    val lon: Double,
    val acc: Float,
    val net: String,
    val dbm: Int?,
    val level: Int,     // 0 = Funkloch ... 4
    val op: String
)
