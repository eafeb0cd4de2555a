/*
 * Holds one played-song record as Gson maps it from JSON, and can copy part of it into an Android
 * Bundle. The class keeps no state beyond its properties, and toBundle only reads them.
 */
package com.talvetix.klove.audio.models

import android.os.Bundle
import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var that defaults to null, so a JSON object missing any of these
 * keys still deserializes, with that field left null. Time and length values such as createdOn,
 * startDateTime and songLength stay as unparsed strings.
 */
data class LastPlayedSong(
    @SerializedName("id") var id: String? = null,
    @SerializedName("partitionKey") var partitionKey: String? = null,
    @SerializedName("songId") var songId: Int? = null,
    @SerializedName("songUrl") var songUrl: String? = null,
    @SerializedName("albumImage") var albumImage: String? = null,
    @SerializedName("albumImageSmall") var albumImageSmall: String? = null,
    @SerializedName("albumImageMedium") var albumImageMedium: String? = null,
    @SerializedName("albumImageLarge") var albumImageLarge: String? = null,
    @SerializedName("albumImageAltText") var albumImageAltText: String? = null,
    @SerializedName("artistId") var artistId: Int? = null,
    @SerializedName("artistUrl") var artistUrl: String? = null,
    @SerializedName("createdOn") var createdOn: String? = null,
    @SerializedName("ttl") var ttl: Int? = null,
    @SerializedName("artistFacebookUrl") var artistFacebookUrl: String? = null,
    @SerializedName("artistYoutubeUrl") var artistYoutubeUrl: String? = null,
    @SerializedName("artistTwitterUrl") var artistTwitterUrl: String? = null,
    @SerializedName("artistWebsiteUrl") var artistWebsiteUrl: String? = null,
    @SerializedName("appleSongLink") var appleSongLink: String? = null,
    @SerializedName("amazonSongLink") var amazonSongLink: String? = null,
    @SerializedName("appleAlbumLink") var appleAlbumLink: String? = null,
    @SerializedName("amazonAlbumLink") var amazonAlbumLink: String? = null,
    @SerializedName("artistImageUrl") var artistImageUrl: String? = null,
    @SerializedName("artistImageAltText") var artistImageAltText: String? = null,
    @SerializedName("hookFileUrl") var hookFileUrl: String? = null,
    @SerializedName("lyricFindId") var lyricFindId: String? = null,
    @SerializedName("lyricCheck") var lyricCheck: Boolean? = null,
    @SerializedName("brandId") var brandId: Int? = null,
    @SerializedName("brandName") var brandName: String? = null,
    @SerializedName("channelName") var channelName: String? = null,
    @SerializedName("totalPlays") var totalPlays: Int? = null,
    @SerializedName("automationId") var automationId: String? = null,
    @SerializedName("sourceId") var sourceId: Int? = null,
    @SerializedName("channelId") var channelId: Int? = null,
    @SerializedName("songTitle") var songTitle: String? = null,
    @SerializedName("artistName") var artistName: String? = null,
    @SerializedName("albumTitle") var albumTitle: String? = null,
    @SerializedName("songLength") var songLength: String? = null,
    @SerializedName("isrc") var isrc: String? = null,
    @SerializedName("startDateTime") var startDateTime: String? = null
) {
    // Copies ten of the properties into a new Bundle, under keys that equal the property names;
    // all other properties are left out.
    fun toBundle(): Bundle {
        val bundle = Bundle()
        // A null songId is stored as 0, so a reader calling getInt("songId") gets 0 whether the id
        // was missing or really 0.
        bundle.putInt("songId", songId ?: 0)
        // String values are put as they are, null included, so getString on these keys can return
        // null.
        bundle.putString("songTitle", songTitle)
        bundle.putString("songUrl", songUrl)
        // artistId follows the same rule as songId: null becomes 0.
        bundle.putInt("artistId", artistId ?: 0)
        bundle.putString("artistName", artistName)
        bundle.putString("artistImageUrl", artistImageUrl)
        bundle.putString("albumImage", albumImage)
        bundle.putString("lyricFindId", lyricFindId)
        bundle.putString("hookFileUrl", hookFileUrl)
        bundle.putString("appleSongLink", appleSongLink)
        // Each call builds and returns a fresh Bundle, so callers never share one instance.
        return bundle
    }
}
