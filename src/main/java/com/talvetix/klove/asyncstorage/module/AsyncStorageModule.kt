/*
 * Exposes the storage service to React Native JavaScript as promise-based methods named
 * "AsyncStorageModule". Each bridged call launches a coroutine in the module's own MainScope,
 * calls the matching service method, and resolves the promise with the read value or with null
 * after a write or removal. The service is the shared instance, so constructing the module also
 * starts the one-time migration of old database values.
 */
package com.talvetix.klove.asyncstorage.module

import com.talvetix.klove.asyncstorage.AsyncStorageService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AsyncStorageModule(private var reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val scope = MainScope()
    private val asyncStorageService: AsyncStorageService

    override fun getName(): String {
        return "AsyncStorageModule"
    }

    init {
        // Every module instance uses the same service, and therefore the same preference files.
        asyncStorageService = AsyncStorageService.getSharedInstance(reactContext)
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) = scope.launch {
        val value = asyncStorageService.getItem(key)
        // Resolves with null when the key is absent.
        promise.resolve(value)
    }

    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise) = scope.launch{
        asyncStorageService.setItem(key, value)
        // Resolves once the value is in memory; the disk write from apply may still be pending.
        promise.resolve(null)
    }

    @ReactMethod
    fun removeItem(key: String, promise: Promise) = scope.launch {
        asyncStorageService.removeItem(key)
        promise.resolve(null)
    }

    @ReactMethod
    fun getSecureItem(key: String, promise: Promise) = scope.launch {
        val value = asyncStorageService.getSecureItem(key)
        promise.resolve(value)
    }

    @ReactMethod
    fun setSecureItem(key: String, value: String, promise: Promise) = scope.launch {
        asyncStorageService.setSecureItem(key, value)
        promise.resolve(null)
    }

    @ReactMethod
    fun removeSecureItem(key: String, promise: Promise) = scope.launch {
        asyncStorageService.removeSecureItem(key)
        promise.resolve(null)
    }

    companion object {
        const val TAG = "AsyncStorageServiceModule"
    }
}
