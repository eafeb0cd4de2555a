/*
 * Serves station images from StationService's assets directory through content URIs, which are a
 * fixed authority plus a file name. openFile maps the URI's last path segment back to a file
 * through the shared StationService and opens it read-only. query and insert return null, and
 * delete and update return 0.
 */
package com.talvetix.klove.stations

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.net.toFile
import java.io.FileNotFoundException

/**
 * Serves the saved station images, read-only, by content URI, so that other apps such as Android
 * Auto can show them.
 */
class StationAssetContentProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.talvetix.klove.stations.assets"

        fun getURIForFilename(filename: String): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(filename)
                .build()
        }
    }

    /**
     * No setup happens here; the StationService is looked up again on each openFile.
     */
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val stationService = StationService.getSharedInstance(context!!)
        // Only the last path segment is used, so any earlier path segments in the URI play no part
        // in choosing the file.
        val file = stationService.getURIForFilename(uri.lastPathSegment ?: "").toFile()
        // Only a file directly inside the assets directory is served.
        if (!file.isFile || file.parentFile != stationService.assetsDirectoryURI.toFile()) {
            // ContentProvider.openFile declares FileNotFoundException, so a caller receives the
            // usual not-found failure for a non-file or a file outside the directory.
            throw FileNotFoundException("No station asset for $uri")
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Every URI is reported as PNG, whatever its file name.
     */
    override fun getType(uri: Uri): String = "image/png"

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0
}
