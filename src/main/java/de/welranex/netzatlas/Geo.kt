/*
 * Provides the map's geometry: great-circle distances, track length, a flat local projection
 * around the samples' mean position, round scale-bar steps and German length labels.
 */
package de.welranex.netzatlas

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val M_PER_DEG = 111_320.0
    fun rad(d: Double) = d * Math.PI / 180.0

    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = rad(lat2 - lat1); val dLon = rad(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(rad(lat1)) * cos(rad(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // This is the haversine formula on a sphere of 6,371 km radius, with the result in metres.
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    // Weglänge über die Spur, Lücken über 2 km werden nicht zugerechnet.
    fun pathLength(samples: List<Sample>): Double {
        val s = samples.sortedBy { it.time }; var len = 0.0
        for (i in 1 until s.size) {
            val d = distance(s[i - 1].lat, s[i - 1].lon, s[i].lat, s[i].lon)
            if (d <= 2000.0) len += d
        }
        return len
    }

    class Proj(val lat0: Double, val lon0: Double) {
        /**
         * Degrees of longitude shrink with cos(latitude), so x is scaled at lat0 and stays
         * accurate only near that center.
         */
        private val k = cos(rad(lat0))
        fun x(lon: Double) = (lon - lon0) * k * M_PER_DEG
        fun y(lat: Double) = (lat - lat0) * M_PER_DEG
    }

    /**
     * With no samples, the projection is centred on 0,0.
     */
    fun centerOf(samples: List<Sample>) =
        if (samples.isEmpty()) Proj(0.0, 0.0)
        else Proj(samples.map { it.lat }.average(), samples.map { it.lon }.average())

    fun niceStep(targetM: Double): Double {
        if (targetM <= 0 || targetM.isNaN()) return 1.0
        // For example, 340 m gives pow 100 and m 3.4, so nice is 2 and the step is 200 m.
        val pow = 10.0.pow(floor(log10(targetM)))
        val m = targetM / pow
        val nice = when { m < 1.5 -> 1.0; m < 3.5 -> 2.0; m < 7.5 -> 5.0; else -> 10.0 }
        return nice * pow
    }

    fun lenText(m: Double): String {
        if (m < 1000) return "${m.roundToInt()} m"
        val km = m / 1000.0
        // For example, 2000 m prints "2 km", 2500 m prints "2,5 km" with a German comma, and 12400
        // m prints "12 km".
        return if (km >= 10 || km == floor(km)) "${km.roundToInt()} km"
        else String.format(Locale.GERMANY, "%.1f km", km)
    }
}
