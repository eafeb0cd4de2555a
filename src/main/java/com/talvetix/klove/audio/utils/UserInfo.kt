/*
 * Gson target for the stored userInfo JSON, of which only azureId is read.
 */
package com.talvetix.klove.audio.utils

data class UserInfo(val azureId: String)
