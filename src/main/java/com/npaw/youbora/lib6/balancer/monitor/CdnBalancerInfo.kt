/*
 * Keeps the two most recent balancer statistics snapshots read from a stats file and turns them
 * into reporting values: plain totals, a JSON string of cumulative per-CDN and P2P counters, and a
 * JSON object of per-interval deltas. updateBalancerStats moves the current snapshot into
 * lastBalancerStats before storing the new one, so cdnPingInfo always compares the two latest
 * successful reads. Every getter depends on balancerStats and yields null, or an empty JsonObject
 * for cdnPingInfo, until a first snapshot exists. Both snapshot fields are public vars, so code
 * outside updateBalancerStats can also replace them.
 */
package com.npaw.youbora.lib6.balancer.monitor

import android.content.Context

import com.google.gson.JsonObject
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.balancer.models.BalancerStats
import com.npaw.youbora.lib6.balancer.models.CdnStats

/**
 * Support for CdnBalancer data.
 */
open class CdnBalancerInfo {

    /**
     * Current snapshot that every getter reads; null until the first successful
     * updateBalancerStats.
     */
    var balancerStats: BalancerStats? = null

    /**
     * Previous snapshot, used only by cdnPingInfo as the baseline for deltas; while it is null,
     * the first deltas equal the full totals.
     */
    var lastBalancerStats: BalancerStats? = null

    /**
     * Uses the aggregate totalDownloadedBytes of the CDN stats, not a sum over the individual cdns
     * entries.
     */
    val cdnTraffic: Long?
        get() {
            return balancerStats?.cdnStats?.totalDownloadedBytes
        }

    val multiCdnInfo: String?
        get() {
            // Cumulative figures, unlike cdnPingInfo's deltas; no snapshot means null rather than
            // an empty JSON string.
            val balancerStats = balancerStats ?: return null
            val data = JsonObject()
            val p2pStats = balancerStats.p2pStats
            if (p2pStats != null) {
                val p2pData = JsonObject()
                with (p2pData) {
                    addProperty("downloaded_bytes", p2pStats.downloadedBytes)
                    addProperty("uploaded_bytes", p2pStats.uploadedBytes)
                    addProperty("downloaded_chunks", p2pStats.downloadedSegments)
                    addProperty("uploaded_chunks", p2pStats.uploadedSegments)
                    // When failedRequests is null, Gson's addProperty stores an explicit JSON null
                    // for these error keys instead of leaving them out.
                    addProperty("errors", p2pStats.failedRequests?.total)
                    addProperty("missed_downloaded_chunks", p2pStats.failedRequests?.absent)
                    addProperty("timeout_errors", p2pStats.failedRequests?.timeout)
                    addProperty("other_errors", p2pStats.failedRequests?.error)
                    addProperty("late_uploaded_chunks", p2pStats.discardedUploadedSegment)
                    addProperty("late_uploaded_bytes", p2pStats.discardedUploadedBytes)
                    addProperty("late_downloaded_bytes", p2pStats.discardedDownloadedBytes)
                    addProperty("time", p2pStats.downloadMillis)
                    addProperty("active_peers", p2pStats.activePeers)
                    addProperty("peers", p2pStats.totalPeers)
                }
                // The P2P entry is present only when the snapshot has P2P stats.
                data.add("P2P", p2pData)
            }
            balancerStats.cdnStats?.cdns?.forEach { cdn ->
                val cdnStats = JsonObject().apply {
                    addProperty("downloaded_bytes", cdn.bytes)
                    addProperty("downloaded_chunks", cdn.chunks)
                    addProperty("errors", cdn.failures)
                    addProperty("time", cdn.downloadMillis)
                }
                // Each CDN is keyed by its name; JsonObject.add replaces an existing key, so a
                // repeated name, or a CDN called "P2P", overwrites the earlier entry.
                data.add(cdn.name, cdnStats)
            }
            // Serialized to a compact JSON string, whereas cdnPingInfo returns the JsonObject
            // itself.
            return data.toString()
        }

    val profileName: String?
        get() {
            val balancerStats = balancerStats ?: return null
            return balancerStats.profileName
        }

    /**
     * Builds a fresh object on each call, holding the growth of each counter since
     * lastBalancerStats.
     */
    val cdnPingInfo: JsonObject
        get() {
            val balancerStats = balancerStats ?: return JsonObject()
            val delta = JsonObject()

            // CDN Stats
            balancerStats.cdnStats?.cdns?.forEachIndexed { index, cdn ->
                val deltaCdn = JsonObject()
                deltaCdn.addProperty("provider", cdn.name)
                deltaCdn.addProperty("is_active", cdn.active)
                var lastStatsCdn: CdnStats? = null
                try {
                    // The previous CDN is matched by list position, not by name, so a change in
                    // list order compares different CDNs; an index past the end of the old list
                    // gives null and therefore the full new totals.
                    lastStatsCdn = lastBalancerStats?.cdnStats?.cdns?.getOrNull(index)
                } catch (ignore: Exception) { }

                // Example: previous bytes 1000 and current 1500 give 500, which is reported; with
                // no previous entry the current 1500 is reported as is.
                val bytesDelta = cdn.bytes - (lastStatsCdn?.bytes ?: 0L)
                // A zero or negative difference, such as after a counter drops, adds no key, so
                // negative values are never sent.
                if (bytesDelta > 0) {
                    deltaCdn.addProperty("downloaded_bytes", bytesDelta)
                }

                val chunksDelta = cdn.chunks - (lastStatsCdn?.chunks ?: 0)
                if (chunksDelta > 0) {
                    deltaCdn.addProperty("downloaded_chunks", chunksDelta)
                }

                val errorsDelta = cdn.failures - (lastStatsCdn?.failures ?: 0)
                if (errorsDelta > 0) {
                    deltaCdn.addProperty("errors", errorsDelta)
                }

                val timeDelta = cdn.downloadMillis - (lastStatsCdn?.downloadMillis ?: 0L)
                if (timeDelta > 0) {
                    deltaCdn.addProperty("time", timeDelta)
                }

                // Add stats
                delta.add(cdn.name, deltaCdn)
            }
            // P2P Stats
            balancerStats.p2pStats?.let { newP2pStats ->
                val deltaP2P = JsonObject()
                // Missing P2P values on either side count as 0, so a field that first appears
                // reports its full value.
                val newDownloadedBytes = newP2pStats.downloadedBytes ?: 0L
                val oldDownloadedBytes = lastBalancerStats?.p2pStats?.downloadedBytes ?: 0L
                val downBytesDiff = newDownloadedBytes - oldDownloadedBytes
                if (downBytesDiff > 0) {
                    deltaP2P.addProperty("downloaded_bytes", downBytesDiff)
                }

                val newUploadedBytes = newP2pStats.uploadedBytes ?: 0L
                val oldUploadedBytes = lastBalancerStats?.p2pStats?.uploadedBytes ?: 0L
                val upBytesDiff = newUploadedBytes - oldUploadedBytes
                if (upBytesDiff > 0) {
                    deltaP2P.addProperty("uploaded_bytes", upBytesDiff)
                }

                val newDownloadedSegments = newP2pStats.downloadedSegments ?: 0
                val oldDownloadedSegments = lastBalancerStats?.p2pStats?.downloadedSegments ?: 0
                val downSegDiff = newDownloadedSegments - oldDownloadedSegments
                if (downSegDiff > 0) {
                    deltaP2P.addProperty("downloaded_chunks", downSegDiff)
                }

                val newUploadedSegments = newP2pStats.uploadedSegments ?: 0
                val oldUploadedSegments = lastBalancerStats?.p2pStats?.uploadedSegments ?: 0
                val upSegDiff = newUploadedSegments - oldUploadedSegments
                if (upSegDiff > 0) {
                    deltaP2P.addProperty("uploaded_chunks", upSegDiff)
                }

                val newErrorsTotal = newP2pStats.failedRequests?.total ?: 0
                val oldErrorsTotal = lastBalancerStats?.p2pStats?.failedRequests?.total ?: 0
                val errDiff = newErrorsTotal - oldErrorsTotal
                if (errDiff > 0) {
                    deltaP2P.addProperty("errors", errDiff)
                }

                val newErrorsAbsent = newP2pStats.failedRequests?.absent ?: 0
                val oldErrorsAbsent = lastBalancerStats?.p2pStats?.failedRequests?.absent ?: 0
                val absentDiff = newErrorsAbsent - oldErrorsAbsent
                if (absentDiff > 0) {
                    deltaP2P.addProperty("missed_downloaded_chunks", absentDiff)
                }

                val newErrorsTimeout = newP2pStats.failedRequests?.timeout ?: 0
                val oldErrorsTimeout = lastBalancerStats?.p2pStats?.failedRequests?.timeout ?: 0
                val timeoutDiff = newErrorsTimeout - oldErrorsTimeout
                if (timeoutDiff > 0) {
                    deltaP2P.addProperty("timeout_errors", timeoutDiff)
                }

                val newErrorsError = newP2pStats.failedRequests?.error ?: 0
                val oldErrorsError = lastBalancerStats?.p2pStats?.failedRequests?.error ?: 0
                val errorDiff = newErrorsError - oldErrorsError
                if (errorDiff > 0) {
                    deltaP2P.addProperty("other_errors", errorDiff)
                }

                val newDiscardedUploadedSegment = newP2pStats.discardedUploadedSegment ?: 0
                val oldDiscardedUploadedSegment = lastBalancerStats?.p2pStats?.discardedUploadedSegment ?: 0
                val discardedUploadedSegmentDiff = newDiscardedUploadedSegment - oldDiscardedUploadedSegment
                if (discardedUploadedSegmentDiff > 0) {
                    deltaP2P.addProperty("late_uploaded_chunks", discardedUploadedSegmentDiff)
                }

                val newDiscardedUploadedBytes = newP2pStats.discardedUploadedBytes ?: 0L
                val oldDiscardedUploadedBytes = lastBalancerStats?.p2pStats?.discardedUploadedBytes ?: 0L
                val discardedUploadedBytesDiff = newDiscardedUploadedBytes - oldDiscardedUploadedBytes
                if (discardedUploadedBytesDiff > 0) {
                    deltaP2P.addProperty("late_uploaded_bytes", discardedUploadedBytesDiff)
                }

                val newDiscardedDownloadedBytes = newP2pStats.discardedDownloadedBytes ?: 0L
                val oldDiscardedDownloadedBytes = lastBalancerStats?.p2pStats?.discardedDownloadedBytes ?: 0L
                val discardedDownloadedBytesDiff = newDiscardedDownloadedBytes - oldDiscardedDownloadedBytes
                if (discardedDownloadedBytesDiff > 0) {
                    deltaP2P.addProperty("late_downloaded_bytes", discardedDownloadedBytesDiff)
                }

                val newDownloadMillis = newP2pStats.downloadMillis ?: 0L
                val oldDownloadMillis = lastBalancerStats?.p2pStats?.downloadMillis ?: 0L
                val downTimeDiff = newDownloadMillis - oldDownloadMillis
                if (downTimeDiff > 0) {
                    deltaP2P.addProperty("time", downTimeDiff)
                }

                // Like the counters, active peers are reported only when they rise; going from 5
                // to 3 adds no key.
                val newActivePeers = newP2pStats.activePeers ?: 0
                val oldActivePeers = lastBalancerStats?.p2pStats?.activePeers ?: 0
                val activePeersDiff = newActivePeers - oldActivePeers
                if (activePeersDiff > 0) {
                    deltaP2P.addProperty("active_peers", activePeersDiff)
                }

                // Total peers are always reported, even when unknown
                deltaP2P.addProperty("peers", newP2pStats.totalPeers)
                // Send only if not empty
                if (deltaP2P.keySet().size > 0 ) {
                    delta.add("P2P", deltaP2P)
                }
            }
            // An empty object is returned when the snapshot has neither CDN nor P2P stats.
            return delta
        }

    val segmentDuration: Long?
        get() {
            // Passed through unchanged from the current snapshot, with no conversion.
            return balancerStats?.segmentDuration
        }

    val balancerResponseId: String?
        get() {
            // Identifier of the balancer response that produced the current CDN stats.
            return balancerStats?.cdnStats?.responseUUID
        }

    val p2PTraffic: Long?
        get() {
            // Cumulative P2P downloaded bytes, not a delta.
            return balancerStats?.p2pStats?.downloadedBytes
        }

    val uploadTraffic: Long?
        get() {
            // Cumulative P2P uploaded bytes, not a delta.
            return balancerStats?.p2pStats?.uploadedBytes
        }

    /**
     * Sets the JVM getter name to getIsP2PEnabled instead of Kotlin's default isP2PEnabled for an
     * "is" property.
     */
    @get:JvmName("getIsP2PEnabled")
    val isP2PEnabled: Boolean?
        get() {
            // Null both when there is no snapshot and when the snapshot has no P2P stats.
            return balancerStats?.p2pStats?.downloadEnabled
        }

    fun updateBalancerStats(context: Context) {
        // The file is read on the calling thread, and a null result means there is no new data.
        val newStatsFile = YouboraUtil.readBalancerStatsFile(context = context)
        // If the read fails, both snapshots stay as they were, so the next successful read is
        // still compared with the older baseline.
        newStatsFile?.let {
            // The shift must come before the assignment; in the reverse order both fields would
            // hold the new snapshot and every delta would be zero.
            lastBalancerStats = balancerStats
            balancerStats = it
        }
    }
}
