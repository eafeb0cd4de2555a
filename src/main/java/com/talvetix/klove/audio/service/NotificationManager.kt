package com.talvetix.klove.audio.service

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.talvetix.klove.R

/**
 * Only the original downloaded data is cached; the splash image covers loading, errors and null
 * models.
 */
private val glideOptions: RequestOptions = RequestOptions()
    .error(R.drawable.splashscreen_image)
    .fallback(R.drawable.splashscreen_image)
    .diskCacheStrategy(DiskCacheStrategy.DATA)
    .placeholder(R.drawable.splashscreen_image)
