/*
 * Streams an asset into the file named by a file URI and returns the byte count; use closes both
 * streams even when copying fails.
 */
package com.talvetix.klove.stations

import android.content.Context
import android.net.Uri
import androidx.core.net.toFile
import java.io.FileOutputStream

internal fun copyAssetToFile(
    context: Context,
    assetPath: String,
    assetUri: Uri
): Long {

    return context.assets.open(assetPath).use { assetStream ->
        FileOutputStream(assetUri.toFile()).use { fileStream ->
            assetStream.copyTo(fileStream)
        }
    }
}
