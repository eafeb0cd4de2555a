/*
 * Tests AsyncStorageModule through promises as JS would use them, covering three behaviours. Plain
 * items are set, read and removed. Secure items never appear in plain text in shared preferences.
 * A legacy AsyncStorage SQLite database is moved on first use. Each test creates fresh modules
 * through reactModules(), which resets the shared storage service first, and the get helpers wait
 * for each promise and return its resolved value.
 */
package com.talvetix.klove.asyncstorage

import android.content.Context
import com.talvetix.klove.JsPromise
import com.talvetix.klove.asyncstorage.module.AsyncStorageModule
import com.talvetix.klove.await
import com.talvetix.klove.module
import com.talvetix.klove.reactModules
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AsyncStorageModuleTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The result is null when the item resolves empty, as for a key that was never set.
     */
    private fun AsyncStorageModule.get(key: String) = JsPromise().also { getItem(key, it) }.await().value
    private fun AsyncStorageModule.getSecure(key: String) = JsPromise().also { getSecureItem(key, it) }.await().value

    @Test
    fun setGetAndRemoveItems() {
        val storage = reactModules().module<AsyncStorageModule>()

        assertNull(storage.get("never-set"))
        JsPromise().also { storage.setItem("lastChannelId", "4", it) }.await()
        assertEquals("4", storage.get("lastChannelId"))
        JsPromise().also { storage.removeItem("lastChannelId", it) }.await()
        assertNull(storage.get("lastChannelId"))
    }

    @Test
    fun secureItemsAreNowhereInPlainText() {
        val storage = reactModules().module<AsyncStorageModule>()

        JsPromise().also { storage.setSecureItem("accessToken", "token-in-the-clear", it) }.await()
        assertEquals("token-in-the-clear", storage.getSecure("accessToken"))
        // This reads every shared_prefs file as raw XML. One file must carry the key marker that
        // EncryptedSharedPreferences writes, and no file may contain the secure key or its value.
        val prefs = File(context.dataDir, "shared_prefs").listFiles()!!.map { it.readText() }
        assertTrue(prefs.any { "__androidx_security_crypto_encrypted_prefs" in it })
        assertFalse(prefs.any { "token-in-the-clear" in it || "accessToken" in it })

        JsPromise().also { storage.removeSecureItem("accessToken", it) }.await()
        assertNull(storage.getSecure("accessToken"))
    }

    @Test
    fun theOldDatabaseIsMovedOnFirstUse() {
        // The database is named AsyncStorage and has a Storage table of key/value rows. The
        // "empty" row holds a null value.
        context.openOrCreateDatabase("AsyncStorage", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE Storage (key TEXT PRIMARY KEY, value TEXT)")
            listOf("refreshToken" to "r-1", "accessToken" to "a-1", "userInfo" to "{}", "empty" to null).forEach {
                db.execSQL("INSERT INTO Storage (key, value) VALUES (?, ?)", arrayOf(it.first, it.second))
            }
        }

        // No promise reports the move, so the loop polls databaseList() for up to 10 seconds. The
        // next assert fails if the database is still there.
        val storage = reactModules().module<AsyncStorageModule>()
        val end = System.currentTimeMillis() + 10_000
        while ("AsyncStorage" in context.databaseList() && System.currentTimeMillis() < end) Thread.sleep(10)

        assertFalse("AsyncStorage" in context.databaseList())
        // refreshToken and accessToken are readable only as secure items, and accessToken is
        // absent from plain storage. userInfo stays a plain item, and the null-valued row gives no
        // item.
        assertEquals("r-1", storage.getSecure("refreshToken"))
        assertEquals("a-1", storage.getSecure("accessToken"))
        assertNull(storage.get("accessToken"))
        assertEquals("{}", storage.get("userInfo"))
        assertNull(storage.get("empty"))
    }
}
