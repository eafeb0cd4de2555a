// Part of the stand-in for the network's stream server: builds HLS packed audio (RFC 8216 3.4), a live
// media playlist of .aac segments, each ADTS AAC-LC frames led by an ID3v2.4 tag with the song's frames;
// and the MP3 of a song hook.
package com.talvetix.klove.stubs

import java.io.ByteArrayOutputStream

internal object PackedAudio {
    /** AAC-LC, mono, 32 kHz: 1024 samples (32 ms) a frame, 125 frames make exactly 4 s. */
    private const val SAMPLE_RATE_INDEX = 5
    private const val CHANNELS = 1
    private const val FRAMES = 125
    private const val MP3_FRAMES = 125
    const val SEGMENT_SECONDS = 4
    const val SEGMENT_US = SEGMENT_SECONDS * 1_000_000L

    /** Owner of the PRIV frame that gives a packed audio segment its 33-bit MPEG-2 (90 kHz) timestamp. */
    const val TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp"

    /**
     * A live media playlist (no EXT-X-ENDLIST) of [segmentUrls], each [SEGMENT_SECONDS] long, the first
     * with media sequence number [mediaSequence].
     */
    fun playlist(segmentUrls: List<String>, targetDurationSeconds: Int = SEGMENT_SECONDS, mediaSequence: Long = 0): String =
        buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n")
            append("#EXT-X-TARGETDURATION:$targetDurationSeconds\n#EXT-X-MEDIA-SEQUENCE:$mediaSequence\n")
            for (url in segmentUrls) append("#EXTINF:$SEGMENT_SECONDS.000,\n$url\n")
        }

    /**
     * A packed audio segment of [SEGMENT_SECONDS] of silence whose first sample is at [timestampUs]
     * (MPEG-2 time, kept to 33 bits at 90 kHz), tagged with the song's id (TUID), title (TIT2) and
     * artist (TPE1).
     */
    fun segment(songId: String, title: String, artist: String, timestampUs: Long): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id3Tag(songId, title, artist, timestampUs))
        repeat(FRAMES) { out.write(adtsFrame()) }
        return out.toByteArray()
    }

    private fun id3Tag(songId: String, title: String, artist: String, timestampUs: Long): ByteArray {
        val ticks = (timestampUs * 9 / 100) and 0x1_FFFF_FFFFL
        val priv = TIMESTAMP_OWNER.toByteArray(Charsets.ISO_8859_1) + 0.toByte() +
            ByteArray(8) { (ticks shr (56 - 8 * it)).toByte() }
        val frames = frame("PRIV", priv) + text("TUID", songId) + text("TIT2", title) + text("TPE1", artist)
        // Header: "ID3", version 2.4.0, no flags, size of what follows as a synchsafe integer.
        return "ID3".toByteArray() + byteArrayOf(4, 0, 0) + synchsafe(frames.size) + frames
    }

    /** A text information frame, UTF-8 (encoding byte 3). */
    private fun text(id: String, value: String) = frame(id, byteArrayOf(3) + value.toByteArray(Charsets.UTF_8))

    /** An ID3v2.4 frame: id, synchsafe size, no flags, body. */
    private fun frame(id: String, body: ByteArray) =
        id.toByteArray(Charsets.ISO_8859_1) + synchsafe(body.size) + byteArrayOf(0, 0) + body

    private fun synchsafe(n: Int) = ByteArray(4) { ((n shr (21 - 7 * it)) and 0x7F).toByte() }

    /**
     * One ADTS frame (ISO/IEC 13818-7 and 14496-3): a 7-byte header without CRC, then a raw data block
     * of one single channel element with no scale factor bands (max_sfb 0, so all-zero spectrum:
     * silence) and ID_END, 32 bits: id_syn_ele 000, tag 0000, global_gain 0, ics_info 0..0 (11 bits),
     * pulse/tns/gain control absent 000, ID_END 111.
     */
    private fun adtsFrame(): ByteArray {
        val payload = byteArrayOf(0, 0, 0, 7)
        val length = 7 + payload.size
        val profile = 1 // audio object type 2 (AAC LC) minus one
        val header = byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(), // sync (12 bits), MPEG-4, layer 0, no CRC
            ((profile shl 6) or (SAMPLE_RATE_INDEX shl 2) or (CHANNELS shr 2)).toByte(),
            (((CHANNELS and 3) shl 6) or (length shr 11)).toByte(),
            (length shr 3).toByte(),
            (((length and 7) shl 5) or 0x1F).toByte(), // buffer fullness 0x7FF: variable bit rate
            0xFC.toByte(), // one raw data block
        )
        return header + payload
    }

    /**
     * A song hook: [MP3_FRAMES] silent MPEG-1 Layer III frames (ISO/IEC 11172-3), mono, 48 kHz, 32 kbit/s,
     * 1152 samples (24 ms) and 144 * 32000 / 48000 = 96 bytes a frame, so 3 s in all. Each frame is its
     * 4-byte header (sync, MPEG-1, layer III, no CRC; bitrate index 1, sample rate index 1, no padding;
     * single channel) and zeros: side info with no main data (part2_3_length 0) decodes to silence.
     */
    fun silentMp3(): ByteArray {
        val frame = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x14, 0xC0.toByte()) + ByteArray(92)
        return ByteArray(MP3_FRAMES * frame.size) { frame[it % frame.size] }
    }
}
