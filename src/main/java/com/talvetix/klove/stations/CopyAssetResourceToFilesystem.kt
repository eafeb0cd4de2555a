package com.talvetix.klove.stations

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.LinkedList

internal suspend fun copyAssetResourceToFilesystem(
    assetPath: String,
    destinationUri: Uri,
    context: Context
) {
    // Create a new coroutine scope for the task
    coroutineScope {
        // Use a queue for breadth-first traversal
        val queue = LinkedList<Triple<String, Uri, Deferred<Unit>?>>()
        // The root waits on nothing; if it is a directory it is created too.
        queue.add(Triple(assetPath, destinationUri, null))

        while (queue.size > 0) {
            val (currentPath, currentUri, dependency) = queue.pop()
            // Listing a plain file yields an empty array, which marks it as a file.
            val children = context.assets.list(currentPath)

            if (children.isNullOrEmpty()) {
                // It's a file, copy it asynchronously
                async {
                    copyAssetFile(dependency, context, currentPath, currentUri)
                }
            } else {
                // It's a directory, ensure it is created
                val dirCreationDeferred = async {
                    ensureDirectoryAfter(dependency, uri = currentUri)
                }

                // Traverse the children
                children.forEach { child ->
                    val childAssetPath = "$currentPath/$child"
                    val childDestinationUri = Uri.withAppendedPath(currentUri, child)
                    // Each child waits only on its parent's creation, which in turn waited on the
                    // grandparent.
                    queue.add(Triple(childAssetPath, childDestinationUri, dirCreationDeferred))
                }
            }
        }
    }
}
