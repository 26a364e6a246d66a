/*
 * Draws measurement samples either as colored raster cells or as time-linked dots, with a legend,
 * a scale bar and a north marker on top. Samples from setData are narrowed by the network filter
 * and rasterised into Cells at the cell size the current Viewport reports; the result is cached
 * until the key changes. Drag, pinch and tap gestures change the shared Viewport `vp` or the
 * selected cell and then redraw. Setters only change state and call invalidate, and the fit to the
 * view size is deferred until the view has a width and height.
 */
package de.welranex.netzatlas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.util.Locale
import kotlin.math.floor

/**
 * Zeichnet die Raster-Karte oder die einzelnen Messpunkte. Ziehen verschiebt,
 * (Pinch-)Zoom skaliert, Tippen beschreibt die Zelle.
 */
class MapView(ctx: Context) : View(ctx) {

    /**
     * Read on every access rather than stored, so each use gets the current display metrics.
     */
    private val density get() = resources.displayMetrics.density
    private val sp get() = resources.displayMetrics.scaledDensity

    var bg = 0xFF050D1F.toInt()
    var gridColor = 0xFF12294F.toInt()
    var textColor = 0xFFF0F4FF.toInt()

    /** Callback mit der Beschreibung der angetippten Zelle. */
    var onCell: ((String) -> Unit)? = null

    private var samples: List<Sample> = emptyList()
    private var proj: Geo.Proj = Geo.Proj(0.0, 0.0)
    private var vp: Viewport = Viewport(0.0, 0.0, 1.0)
    private var fitted = false
    private var netFilter: String? = null

    private var cache: List<Cell> = emptyList()
    private var cacheKey = ""
    private var showPoints = false          // Karte aus reinen Messpunkten statt Raster
    private var showValues = false          // Messwert (dBm) in Zellen/Punkten
    private var colorByNet = false          // nach Funknetz einfärben
    private var selected: Pair<Int, Int>? = null

    /**
     * With keepView true the projection and the fit are kept, except on the very first data set,
     * where there is no earlier view to keep. Clearing cacheKey forces cells() to rebuild even if
     * size and last time happen to match.
     */
    fun setData(list: List<Sample>, keepView: Boolean) {
        val first = samples.isEmpty()
        samples = list
        if (!keepView || first) {
            proj = Geo.centerOf(list)
            fitted = false
        }
        cacheKey = ""
        invalidate()
    }

    fun setFilter(net: String?) {
        netFilter = net
        cacheKey = ""
        selected = null
        invalidate()
    }

    fun setPoints(p: Boolean) { showPoints = p; selected = null; invalidate() }

    fun setShowValues(show: Boolean) { showValues = show; invalidate() }

    fun setColorByNet(byNet: Boolean) { colorByNet = byNet; invalidate() }

    /** Farbe für ein Funknetz (2G Rot … 5G Grün). */
    private fun netColor(net: String): Int = when (net) {
        Net.G5 -> 0xFF00FFAA.toInt()   // neuestes Netz: Grün
        Net.G4 -> 0xFF00D4FF.toInt()   // Blau
        Net.G3 -> 0xFFF0C040.toInt()   // Gold
        Net.G2 -> 0xFFFF5577.toInt()   // altes Netz: Rot
        else -> 0xFF8899BB.toInt()   // keine Zelle
    }

    fun resetView() {
        fitted = false
        selected = null
        invalidate()
    }

    private fun filtered() = Raster.filterNet(samples, netFilter)

    /**
     * This does nothing while the view has no size, so the fit is retried on later draws or taps.
     * If the filter leaves no samples, all samples are framed instead, with a 24 dp margin.
     */
    private fun ensureFit() {
        if (fitted || width <= 0 || height <= 0) return
        val f = filtered()
        vp = Viewport.fit(f.ifEmpty { samples }, proj, width, height, (24 * density).toInt())
        fitted = true
    }

    /**
     * The cache is rebuilt when the cell size, filter, sample count or newest sample time changes.
     * A pinch that changes vp.cellMeters() from 50 to 100 therefore rebuilds the raster, but
     * panning does not.
     */
    private fun cells(cellM: Double): List<Cell> {
        val key = "$cellM|$netFilter|${samples.size}|${samples.lastOrNull()?.time}"
        if (key != cacheKey) {
            cache = Raster.build(filtered(), proj, cellM)
            cacheKey = key
        }
        return cache
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(bg)
        val w = width; val h = height
        if (w <= 0 || h <= 0) return
        ensureFit()

        val fill = Paint()
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = textColor; textSize = 12 * sp }

        if (samples.isEmpty()) {
            label.textAlign = Paint.Align.CENTER
            canvas.drawText("Noch keine Messungen.", w / 2f, h / 2f, label)
            drawLegend(canvas, label)
            return
        }

        val cellM = vp.cellMeters()
        val xStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt(); strokeWidth = 1.5f * density
            style = Paint.Style.STROKE
        }
        val list = cells(cellM)

        if (!showPoints) {
            val r = RectF()
            // The rect's top comes from (cy + 1) * cellM because screen y runs opposite to world
            // y. For cy = 2 and cellM = 50, the world band 100 to 150 m has its top edge at
            // py(150).
            for (c in list) {
                r.set(
                    vp.px(c.cx * cellM, w), vp.py((c.cy + 1) * cellM, h),
                    vp.px((c.cx + 1) * cellM, w), vp.py(c.cy * cellM, h)
                )
                if (r.right < 0 || r.left > w || r.bottom < 0 || r.top > h) continue
                // Network coloring wins first, then the mean dBm if the cell has any. Otherwise
                // the cell gets the level color, with holes forced to 0 and other cells raised to
                // at least 1, so a non-hole cell with level 0 is drawn red.
                fill.color = if (colorByNet) netColor(c.dominantNet)
                             else if (c.dbmCount > 0) RssiBands.color(c.meanDbm)
                             else Level.color(if (c.hole) 0 else c.level.coerceAtLeast(1))
                canvas.drawRect(r, fill)
                // The dBm text is drawn only when the cell is more than 43 dp wide and 18 dp tall.
                if (showValues && c.dbmCount > 0 && r.width() > 43 * density && r.height() > 18 * density) {
                    label.textAlign = Paint.Align.CENTER
                    label.textSize = 10 * sp
                    canvas.drawText("${c.meanDbm} dBm", r.centerX(), r.centerY() + 4 * density, label)
                }
                // The cross is inset by 20% on each side and is skipped for cells 8 dp wide or
                // narrower.
                if (c.hole && r.width() > 8 * density) {
                    val ins = RectF(
                        r.left + r.width() * 0.2f, r.top + r.height() * 0.2f,
                        r.right - r.width() * 0.2f, r.bottom - r.height() * 0.2f
                    )
                    crossX(canvas, ins, xStrokePaint)
                }
            }
            // dezentes Raster
            val grid = Paint().apply { color = gridColor; strokeWidth = 1f; style = Paint.Style.STROKE }
            // Outlines are drawn in a second pass so that no neighbouring fill covers them.
            for (c in list) {
                canvas.drawRect(
                    vp.px(c.cx * cellM, w), vp.py((c.cy + 1) * cellM, h),
                    vp.px((c.cx + 1) * cellM, w), vp.py(c.cy * cellM, h), grid
                )
            }
        } else {
            // Punktkarte: Linie in Zeitreihenfolge, Punkt je Messung
            val line = Path()
            val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = gridColor; strokeWidth = 1.5f * density; style = Paint.Style.STROKE
            }
            var last: Sample? = null
            // Points are joined in time order; a gap over Gpx.GAP_MS (5 minutes) starts a new
            // subpath. For example, points 4 minutes apart connect and points 6 minutes apart do
            // not.
            for (s in filtered().sortedBy { it.time }) {
                val x = vp.px(proj.x(s.lon), w); val y = vp.py(proj.y(s.lat), h)
                val prev = last
                if (prev != null && s.time - prev.time <= Gpx.GAP_MS) line.lineTo(x, y)
                else line.moveTo(x, y)
                last = s
            }
            canvas.drawPath(line, lp)

            val dot = 5f * density
            val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f * density }
            for (s in filtered()) {
                val x = vp.px(proj.x(s.lon), w); val y = vp.py(proj.y(s.lat), h)
                // Dots whose center lies more than one radius outside the view are skipped.
                if (x < -dot || x > w + dot || y < -dot || y > h + dot) continue
                fill.color = if (colorByNet) netColor(s.net) else s.dbm?.let { RssiBands.color(it) } ?: Level.color(s.level)
                fill.isAntiAlias = true
                canvas.drawCircle(x, y, dot, fill)
                canvas.drawCircle(x, y, dot, white)
                if (showValues && s.dbm != null) {
                    label.textAlign = Paint.Align.CENTER
                    label.textSize = 9 * sp
                    canvas.drawText("${s.dbm}", x, y - 9f * density, label)
                }
                // Samples with level 0 get a white cross at 55% of the dot radius.
                if (s.level == 0) crossX(canvas, RectF(x - dot * 0.55f, y - dot * 0.55f, x + dot * 0.55f, y + dot * 0.55f),
                    xStrokePaint)
            }
        }

        // The highlight is recomputed from cell indices with the current cellM, so it follows pans
        // and zooms.
        selected?.let { (sx, sy) ->
            val sel = Paint().apply {
                color = textColor; style = Paint.Style.STROKE; strokeWidth = 3f * density
            }
            canvas.drawRect(
                vp.px(sx * cellM, w), vp.py((sy + 1) * cellM, h),
                vp.px((sx + 1) * cellM, w), vp.py(sy * cellM, h), sel
            )
        }

        // The legend and the scale leave the label paint at 12 sp and left-aligned, which the
        // north marker then uses.
        drawLegend(canvas, label)
        drawScale(canvas, label)

        // Nordrichtung
        label.typeface = Typeface.DEFAULT_BOLD
        label.textAlign = Paint.Align.RIGHT
        canvas.drawText("N \u2191", w - 10 * density, 18 * density, label)
    }

    private fun crossX(c: Canvas, r: RectF, p: Paint) {
        c.drawLine(r.left, r.top, r.right, r.bottom, p)
        c.drawLine(r.left, r.bottom, r.right, r.top, p)
    }

    /**
     * The box is one padding plus four rows tall and sits 36 dp above the bottom edge, leaving
     * room for the scale bar at 22 dp.
     */
    private fun drawLegend(c: Canvas, text: Paint) {
        val pad = 8f * density
        val sw = 14f * density
        val line = sw * 4
        val boxW = 210f * density
        val boxH = pad + line
        val left = pad
        val top = height - 36f * density - boxH
        val box = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE6091428.toInt() }
        c.drawRoundRect(RectF(left, top, left + boxW, top + boxH), 6f * density, 6f * density, box)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        val items = if (colorByNet)
            listOf(Pair(netColor(Net.G2), "2G"), Pair(netColor(Net.G3), "3G"),
                   Pair(netColor(Net.G4), "4G"), Pair(netColor(Net.G5), "5G"))
        else
            listOf(Pair(RssiBands.color(-60), "Grün: > -70 dBm"), Pair(RssiBands.color(-80), "Gold: -70 bis -85 dBm"),
                   Pair(RssiBands.color(-95), "Rot: -85 bis -100 dBm"), Pair(RssiBands.color(-110), "Grau: < -100 dBm"))
        text.textAlign = Paint.Align.LEFT
        text.textSize = 10 * sp
        text.color = textColor
        var y = top + 12f * density
        for ((color, name) in items) {
            fill.color = color
            // Each swatch is an 8 dp square whose bottom edge sits on the text baseline.
            c.drawRect(left + pad, y - pad, left + pad + pad, y, fill)
            c.drawText(name, left + pad + sw, y, text)
            y += sw
        }
        // This puts back the 12 sp size that onDraw set before the call.
        text.textSize = 12 * sp
    }

    /** Maßstabsleiste für den aktuellen Zoom. */
    private fun drawScale(c: Canvas, text: Paint) {
        // Ziellänge etwa 90 dp
        val maxM = 90f * density / vp.ppm
        // maxM is the number of meters 90 dp spans at the current zoom. With density 2 and ppm 0.5
        // that is 360 m, and Geo.niceStep picks the bar length from it.
        val len = Geo.niceStep(maxM)
        val px = (len * vp.ppm).toFloat()
        val pad = 12f * density
        val y = height - 22f * density
        val bar = Paint().apply { color = textColor; strokeWidth = 2.5f * density }
        c.drawLine(pad, y, pad + px, y, bar)
        c.drawLine(pad, y - 5f * density, pad, y + 5f * density, bar)
        c.drawLine(pad + px, y - 5f * density, pad + px, y + 5f * density, bar)
        text.textAlign = Paint.Align.LEFT
        c.drawText("${Geo.lenText(len)} (Raster ${Geo.lenText(vp.cellMeters())})", pad, y - 9f * density, text)
    }

    // ---- Gesten: ziehen = schwenken, pinch = zoomen, tippen = Zelle nennen ----

    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // The world point under the fingers is read before zooming and set as the new center,
        // offset so it stays under the same screen position.
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val w = width; val h = height
            // Welt-Koordinate unter dem Fokuspunkt, danach neu verankern
            val fx = vp.mx(d.focusX, w); val fy = vp.my(d.focusY, h)
            vp.zoom(d.scaleFactor.toDouble())
            vp.cx = fx - (d.focusX - w / 2.0) / vp.ppm
            vp.cy = fy + (d.focusY - h / 2.0) / vp.ppm
            invalidate()
            return true
        }
    })

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector go on to deliver scrolls and taps.
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Two-finger movement during a pinch only zooms and does not also pan.
            if (scaler.isInProgress) return false
            // The scroll distances are last minus current position, so negating them moves the map
            // with the finger.
            vp.pan(-dx, -dy)
            invalidate()
            return true
        }
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            tapAt(e.x, e.y)
            performClick()
            return true
        }
    })

    /**
     * ensureFit runs first so that a tap before the first draw still uses a fitted viewport.
     */
    private fun tapAt(x: Float, y: Float) {
        ensureFit()
        val cellM = vp.cellMeters()
        val mx = vp.mx(x, width); val my = vp.my(y, height)
        // floor keeps negative coordinates in the right cell. For mx = -10 and cellM = 50, floor
        // gives -1, while toInt on -0.2 would give 0.
        val cx = floor(mx / cellM).toInt(); val cy = floor(my / cellM).toInt()
        // This looks in the same cache that onDraw uses, so the tapped cell matches what is drawn.
        val cell = cells(cellM).firstOrNull { it.cx == cx && it.cy == cy }
        if (cell == null) {
            selected = null
            onCell?.invoke("Hier gibt es keine Messung. Zelle antippen für Details.")
        } else {
            selected = cx to cy
            val size = Geo.lenText(cellM)
            val net = Net.label(cell.dominantNet)
            val levelTxt = "mittlere Stufe ${"%.1f".format(Locale.GERMANY, cell.mean)} (${Level.label(cell.level)})"
            val holeTxt = if (cell.hole) "Funkloch (mindestens die Hälfte ohne/kaum Empfang)" else "kein Funkloch"
            onCell?.invoke(
                "Zelle ca. $size mal $size: ${cell.n} Messungen. " +
                    "Mobilfunknetz: $net. Signalstärke (dBm): $levelTxt. $holeTxt."
            )
        }
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // This stops a scrolling parent from taking over drags meant for the map.
        parent?.requestDisallowInterceptTouchEvent(true)
        // Both detectors see every event, so pinch and drag or tap are tracked together.
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
