/*
 * Awaits an optional prerequisite deferred, then creates the directory on the IO dispatcher,
 * keeping parent-before-child order.
 */
package com.talvetix.klove.stations

import android.net.Uri
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ensureDirectoryAfter(dependency: Deferred<Unit>?, uri: Uri) {
    dependency?.await()
    withContext(Dispatchers.IO) {
        ensureDirectory(uri)
    }
}
