package de.welranex.netzatlas

/** Signal-Stufen: 1 (schwach) bis 4 (sehr gut); 0 = Funkloch (kaum Empfang). */
object Level {

    fun label(l: Int): String = when (l) {
        0 -> "kein/kaum Empfang"
        1 -> "schwach"
        2 -> "mäßig"
        3 -> "gut"
        else -> "sehr gut"
    }

    // ARGB: grau (Loch), rot, rot, gold, grün
    private val colors = intArrayOf(
        0xFF8899BB.toInt(),
        0xFFFF5577.toInt(),
        0xFFFF5577.toInt(),
        0xFFF0C040.toInt(),
        0xFF00FFAA.toInt(),
    )

    /**
     * Out-of-range levels are clamped: negatives get the hole grey and anything above 4 gets
     * green.
     */
    fun color(l: Int): Int = colors[l.coerceIn(0, 4)]
}
