// Stand-in for the NPAW (Youbora) SDK's balancer stats models, which are not served: the fields
// that CdnBalancerInfo reads, in the balancer's JSON stats file.
package com.npaw.youbora.lib6.balancer.models

data class BalancerStats(
    val profileName: String? = null,
    val segmentDuration: Long? = null,
    val cdnStats: CdnBalancerStats? = null,
    val p2pStats: P2pStats? = null
)

data class CdnBalancerStats(
    val responseUUID: String? = null,
    val totalDownloadedBytes: Long? = null,
    val cdns: List<CdnStats>? = null
)

data class CdnStats(
    val name: String,
    val active: Boolean,
    val bytes: Long,
    val chunks: Int,
    val failures: Int,
    val downloadMillis: Long
)

data class P2pStats(
    val downloadEnabled: Boolean? = null,
    val downloadedBytes: Long? = null,
    val uploadedBytes: Long? = null,
    val downloadedSegments: Int? = null,
    val uploadedSegments: Int? = null,
    val failedRequests: FailedRequests? = null,
    val discardedUploadedSegment: Int? = null,
    val discardedUploadedBytes: Long? = null,
    val discardedDownloadedBytes: Long? = null,
    val downloadMillis: Long? = null,
    val activePeers: Int? = null,
    val totalPeers: Int? = null
)

data class FailedRequests(
    val total: Int? = null,
    val absent: Int? = null,
    val timeout: Int? = null,
    val error: Int? = null
)
