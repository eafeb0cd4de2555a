package com.talvetix.klove.audio.service

/**
 * App names sent to NPAW, separating Android Auto from in-app playback.
 */
const val NPAW_ANDROID_AUTO_APP_NAME = "Mobile (Android Auto)"
const val NPAW_MOBILE_APP_NAME = "Mobile (App)"
