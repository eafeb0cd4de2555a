/*
 * Holds a channel's fields as parsed from JSON, plus image paths and a priority that other code
 * assigns afterwards.
 */
package com.talvetix.klove.audio.models

import com.google.gson.annotations.SerializedName

data class NetworkChannel(
    @SerializedName("channelId")
    val channelId: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("streamName")
    val streamName: String,
    @SerializedName("slug")
    val slug: String,
    @SerializedName("inactiveOn")
    val inactiveOn: String?,
    @SerializedName("imageName")
    var imageName: String? = null,
    @SerializedName("logoName")
    var logoName: String? = null,
    @SerializedName("headerImageName")
    var headerImageName: String? = null,
    @SerializedName("artistImageName")
    var artistImageName: String? = null,
    @SerializedName("darkArtistImageName")
    var darkArtistImageName: String? = null
) {
    /**
     * No constructor parameter sets these, so each stays unassigned after parsing, and reading one
     * before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var imagePath: String
    lateinit var logoPath: String
    lateinit var headerImagePath: String
    lateinit var artistImagePath: String
    lateinit var darkArtistImagePath: String
    /**
     * Null until assigned, and nothing here sets it.
     */
    var priority: Int? = null
}
