package de.welranex.netzatlas

import kotlin.math.max
import kotlin.math.min

/**
 * Blickfenster: Mitte in Weltmetern + Maßstab in Pixel je Meter.
 * Welt-Koordinaten sind die flachen Meter-Koordinaten aus Geo, y zeigt nach Norden
 * – Bildschirm-y vor dem Umrechnen umgekehrt.
 */
class Viewport(
    var cx: Double,
    var cy: Double,
    var ppm: Double
) {
    /** Welt X (m) → Bildschirm-x (px) */
    fun px(x: Double, w: Int): Float = (w / 2.0 + (x - cx) * ppm).toFloat()

    /** Welt Y (m) → Bildschirm-y (px, nach Norden = oben) */
    fun py(y: Double, h: Int): Float = (h / 2.0 - (y - cy) * ppm).toFloat()

    /** Bildschirm-x (px) → Welt X (m) */
    fun mx(px: Float, w: Int): Double = cx + (px - w / 2.0) / ppm

    /** Bildschirm-y (px) → Welt Y (m) */
    fun my(py: Float, h: Int): Double = cy - (py - h / 2.0) / ppm

    fun zoom(factor: Double) {
        // Clamped, so factor 2 at ppm 15 stays at 20.
        ppm = (ppm * factor).coerceIn(MIN_PPM, MAX_PPM)
    }

    fun pan(dxPx: Float, dyPx: Float) {
        // The centre moves against the drag: 100 px to the right at ppm 2 shifts cx 50 m west.
        cx -= dxPx / ppm
        cy += dyPx / ppm   // Bildschirm-y zeigt nach unten, Welt-y nach Norden
    }

    /** Gitterweite in Metern für ca. 36 px, mindestens 5 m */
    fun cellMeters(): Double = Geo.niceStep(36.0 / ppm).coerceAtLeast(5.0)

    companion object {
        const val MIN_PPM = 1.0 / 100000.0   // ~100 km/px
        const val MAX_PPM = 20.0              // ~5 cm/px

        /** Passendes Fenster für alle Messungen */
        fun fit(samples: List<Sample>, proj: Geo.Proj, w: Int, h: Int, marginPx: Int = 24): Viewport {
            // Without samples or a known view size, the fallback is 1 px per metre centred on the
            // origin.
            if (samples.isEmpty() || w <= 0 || h <= 0) return Viewport(0.0, 0.0, 1.0)
            val xs = samples.map { proj.x(it.lon) }
            val ys = samples.map { proj.y(it.lat) }
            // An extent of at least 100 m keeps a single point from forcing maximum zoom.
            val bw = max(xs.max() - xs.min(), 100.0)
            val bh = max(ys.max() - ys.min(), 100.0)
            // The tighter axis sets the scale so both fit; 1080 px wide with a 24 px margin over
            // 100 m gives 10.32 ppm.
            val ppm = min((w - marginPx * 2.0) / bw, (h - marginPx * 2.0) / bh)
                .coerceIn(MIN_PPM, MAX_PPM)
            return Viewport(
                cx = (xs.max() + xs.min()) / 2,
                cy = (ys.max() + ys.min()) / 2,
                ppm = ppm
            )
        }
    }
}
