/*
 * Checks that CdnBalancerInfo reads the balancer stats file in the app's files directory and
 * reports two things: per-CDN totals in multiCdnInfo and per-read differences in cdnPingInfo. The
 * test writes the file, reads it, rewrites it with larger counters for CDN A and reads it again.
 * The second result therefore reflects the change between the two reads.
 */
package com.npaw.youbora.lib6.balancer.monitor

import com.google.gson.JsonParser
import com.npaw.youbora.lib6.YouboraUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CdnBalancerInfoTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only CDN A's bytes and chunks vary between calls. B stays inactive with fixed counters.
     */
    private fun writeStats(aBytes: Int, aChunks: Int) {
        File(context.filesDir, YouboraUtil.BALANCER_STATS_FILE).writeText(
            """{"profileName":"default","cdnStats":{"cdns":[
              {"name":"A","active":true,"bytes":$aBytes,"chunks":$aChunks,"failures":0,"downloadMillis":300},
              {"name":"B","active":false,"bytes":100,"chunks":1,"failures":1,"downloadMillis":50}]}}"""
        )
    }

    @Test
    fun twoReadsGiveTotalsAndDeltas() {
        val info = CdnBalancerInfo()
        info.updateBalancerStats(context)
        // With no stats file yet, updateBalancerStats leaves multiCdnInfo null.
        assertNull(info.multiCdnInfo)

        writeStats(3000, 3)
        info.updateBalancerStats(context)
        writeStats(5000, 5)
        info.updateBalancerStats(context)

        // Totals take the last file's values and rename its fields: bytes becomes downloaded_bytes
        // and failures becomes errors. Both sides are parsed before comparing, so key order and
        // whitespace do not matter.
        assertEquals(
            JsonParser.parseString(
                """{"A":{"downloaded_bytes":5000,"downloaded_chunks":5,"errors":0,"time":300},
                "B":{"downloaded_bytes":100,"downloaded_chunks":1,"errors":1,"time":50}}"""
            ),
            JsonParser.parseString(info.multiCdnInfo)
        )
        // A's deltas are 5000 - 3000 = 2000 bytes and 5 - 3 = 2 chunks. B's counters did not
        // change, so it gets only provider and is_active.
        assertEquals(
            JsonParser.parseString(
                """{"A":{"provider":"A","is_active":true,"downloaded_bytes":2000,"downloaded_chunks":2},
                "B":{"provider":"B","is_active":false}}"""
            ),
            info.cdnPingInfo
        )
    }
}
