/*
 * Declares the app-wide Glide module; it adds no configuration of its own.
 */
package com.talvetix.klove.audio.service

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
internal class NotificationGlideModule : AppGlideModule()
