// Stand-in for the NPAW (Youbora) SDK's YouboraUtil, which is not served: it reads the CDN
// balancer's JSON stats file from the app's files.
package com.npaw.youbora.lib6

import android.content.Context
import com.google.gson.Gson
import com.npaw.youbora.lib6.balancer.models.BalancerStats
import java.io.File

object YouboraUtil {
    const val BALANCER_STATS_FILE = "balancer-stats.json"

    /**
     * The balancer's latest stats, or null when it has written none.
     */
    fun readBalancerStatsFile(context: Context): BalancerStats? {
        val file = File(context.filesDir, BALANCER_STATS_FILE)
        if (!file.isFile) return null
        return Gson().fromJson(file.readText(), BalancerStats::class.java)
    }
}
