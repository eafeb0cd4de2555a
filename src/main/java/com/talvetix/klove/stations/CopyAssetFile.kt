/*
 * Copies one asset to the filesystem on the IO dispatcher after an optional prerequisite deferred
 * completes, returning the bytes copied.
 */
package com.talvetix.klove.stations

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyAssetFile(
    parentDirectoryDeferred: Deferred<Unit>?,
    context: Context,
    assetPath: String,
    assetUri: Uri
): Long {
    // Ensure the parent directory is created first
    parentDirectoryDeferred?.await()

    // If the awaited deferred failed, its exception propagates first and no copy happens.
    return withContext(Dispatchers.IO) {
        copyAssetToFile(context, assetPath, assetUri)
    }
}
