/*
 * Turns Android's cell list into one reading of network class, dBm and level. pick keeps only
 * registered cells and maps each through one. From API 29, one falls back to one29 for NR and
 * TD-SCDMA. Cells of unknown types drop out, and the highest-ranked class is kept.
 */
package de.welranex.netzatlas

import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma

// Bei mehreren registrierten Zellen gewinnt die neueste Technik.
object CellPick {
    class Read(val net: String, val dbm: Int, val level: Int)

    private fun rank(net: String) = when (net) { Net.G5 -> 4; Net.G4 -> 3; Net.G3 -> 2; Net.G2 -> 1; else -> 0 }

    /**
     * Returns null when no registered cell maps to a known type; on equal rank, maxByOrNull keeps
     * the first one in list order.
     */
    fun pick(cells: List<CellInfo>): Read? = cells.filter { it.isRegistered }
        .mapNotNull { c -> one(c) }
        .maxByOrNull { rank(it.net) }

    private fun one(c: CellInfo): Read? {
        return when (c) {
            is CellInfoLte -> Read(Net.G4, c.cellSignalStrength.dbm, c.cellSignalStrength.level)
            is CellInfoWcdma -> Read(Net.G3, c.cellSignalStrength.dbm, c.cellSignalStrength.level)
            is CellInfoGsm -> Read(Net.G2, c.cellSignalStrength.dbm, c.cellSignalStrength.level)
            is CellInfoCdma -> Read(Net.G2, c.cellSignalStrength.dbm, c.cellSignalStrength.level)
            else -> if (Build.VERSION.SDK_INT >= 29) one29(c) else null
        }
    }

    /**
     * The lint check is only silenced here, so this must stay reachable solely behind the SDK 29
     * test in one.
     */
    @Suppress("NewApi")
    private fun one29(c: CellInfo): Read? = when (c) {
        is CellInfoNr -> Read(Net.G5, c.cellSignalStrength.dbm, c.cellSignalStrength.level)
        is CellInfoTdscdma -> Read(Net.G3, c.cellSignalStrength.dbm, c.cellSignalStrength.level)
        else -> null
    }
}
