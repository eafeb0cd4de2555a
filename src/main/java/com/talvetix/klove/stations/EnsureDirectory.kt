/*
 * Creates the directory at a file URI, with any missing parents, when absent.
 */
package com.talvetix.klove.stations

import android.net.Uri
import androidx.core.net.toFile

internal fun ensureDirectory(uri: Uri) {
    val file = uri.toFile()
    if (!file.exists()) {
        file.mkdirs()
    }
}
