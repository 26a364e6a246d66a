package de.welranex.netzatlas

/** Prozessweiter Zustand der Messung: RecorderService schreibt, die App liest. */
object Recorder {
    @Volatile var running = false
    @Volatile var count = 0
    @Volatile var skipped = 0
    @Volatile var last: Sample? = null
    /** Status text; "" when all is well. */
    @Volatile var note = ""
}
