/*
 * Keeps string key/value pairs in two SharedPreferences files: a plain one and one encrypted by
 * EncryptedSharedPreferences under an AES-256-GCM master key. The companion builds one instance on
 * first request and, at that moment, starts a background coroutine that copies rows from an
 * existing "AsyncStorage" SQLite database into these stores and then deletes that database. Rows
 * keyed "refreshToken" or "accessToken" go to the encrypted store and all others to the plain one.
 * The copy runs alongside the caller, so reads made before it finishes do not see migrated values.
 */
package com.talvetix.klove.asyncstorage

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.talvetix.klove.R
import java.io.File
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AsyncStorageService(
    context: Context,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) {

    companion object {
        /**
         * Stays null until the first getSharedInstance call and then holds the instance that every
         * later call returns.
         */
        internal var shared: AsyncStorageService? = null
        const val TAG: String = "AsyncStorageService"

        fun getSharedInstance(context: Context): AsyncStorageService {
            // An existing instance is returned at once, so the migration below is launched only
            // when the instance is first built.
            shared?.let { return it }
            shared = AsyncStorageService(context)
            val coroutineScope = MainScope()
            // The copy runs off the caller's thread and this method returns without waiting;
            // exceptions are only logged, and since the database is deleted only after a full
            // copy, a failure leaves it for the next fresh instance.
            coroutineScope.launch(Dispatchers.Default) {
                try {
                    shared?.loadExistingAsyncStorageLibraryValues(context)
                    Log.d(TAG, "Finished loading existing async storage library values.")
                } catch (e: Exception) {
                    Log.d(TAG, "Unable to load existing async storage library values.")
                    e.message?.let { Log.d(TAG, it) }
                }
            }
            return shared!!
        }
    }

    private val sharedPref: SharedPreferences
    private val secureSharedPref: SharedPreferences

    /**
     * On API 24 and later the platform removes the named file; on older versions its entries are
     * cleared and the XML under shared_prefs is deleted by hand.
     */
    private fun deleteSharedPreferences(context: Context, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(name)
        } else {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
            val file = File(
                context.filesDir.parentFile,
                "shared_prefs/${context.getString(R.string.async_storage_secure_file_key)}.xml"
            )
            if (file.exists()) {
                file.delete()
            }
        }
    }

    internal fun loadExistingAsyncStorageLibraryValues(context: Context) {
        val secureKeys = setOf(
            "refreshToken",
            "accessToken"
        )
        val offlineDatabaseName = "AsyncStorage"
        val databaseNames = context.databaseList()
        // No database means nothing to copy, which is also the case on every run after a
        // successful copy removes it.
        if (!databaseNames.contains(offlineDatabaseName)) {
            return
        }

        val databasePath = context.getDatabasePath(offlineDatabaseName)
        val database =
            SQLiteDatabase.openDatabase(databasePath.canonicalPath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            val cursor =
                database.query("Storage", arrayOf("key", "value"), null, null, null, null, null, null)
            cursor.use {
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0)
                    // Rows with a NULL value are skipped; for example, ("theme", NULL) writes
                    // nothing, while ("accessToken", "abc") is written to the encrypted store.
                    val value: String? = if (cursor.isNull(1)) null else cursor.getString(1)
                    value?.let {
                        if (secureKeys.contains(key)) {
                            setSecureItem(key, value)
                        } else {
                            setItem(key, value)
                        }
                    }
                }
            }
        } finally {
            // Closing in finally releases the handle even when a row fails to copy.
            database.close()
        }
        // Deleting only after the loop completes makes later calls return early at the existence
        // check.
        context.deleteDatabase(offlineDatabaseName)
    }

    init {
        sharedPref = context.getSharedPreferences(
            context.getString(R.string.async_storage_file_key), Context.MODE_PRIVATE
        )

        val masterKeyAlias: MasterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // AEADBadTagException means the stored file cannot be decrypted with the current master
        // key, so the file is deleted and creation is tried once more; a second failure escapes
        // the constructor.
        secureSharedPref = try {
            EncryptedSharedPreferences.create(
                context,
                context.getString(R.string.async_storage_secure_file_key), // The file name for the encrypted SharedPreferences
                masterKeyAlias,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: AEADBadTagException) {
            Log.d(TAG, "EncryptedSharedPreferences failed to create.  Deleting and recreating.")

            // Delete the corrupt encrypted SharedPreferences file
            val prefsName = context.getString(R.string.async_storage_secure_file_key)
            deleteSharedPreferences(context, prefsName)

            // Retry creating the encrypted SharedPreferences
            EncryptedSharedPreferences.create(
                context,
                context.getString(R.string.async_storage_secure_file_key), // The file name for the encrypted SharedPreferences
                masterKeyAlias,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    /**
     * Returns null when the key has never been set or was removed.
     */
    fun getItem(key: String): String? {
        return sharedPref.getString(key, null)
    }

    fun setItem(key: String, value: String) {
        with(sharedPref.edit()) {
            putString(key, value)
            // apply updates the in-memory map at once and writes to disk in the background, so a
            // following getItem already sees the value.
            apply()
        }
    }

    fun removeItem(key: String) {
        with(sharedPref.edit()) {
            remove(key)
            apply()
        }
    }

    /**
     * Values are decrypted on read; a missing key yields null.
     */
    fun getSecureItem(key: String): String? {
        return secureSharedPref.getString(key, null)
    }

    fun setSecureItem(key: String, value: String) {
        with(secureSharedPref.edit()) {
            putString(key, value)
            apply()
        }
    }

    fun removeSecureItem(key: String) {
        with(secureSharedPref.edit()) {
            remove(key)
            apply()
        }
    }
}
