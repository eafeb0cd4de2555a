package com.talvetix.klove.backgroundtimer

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The class used to create background timers from JS
 To create a timer, call setTimeout(timerId, duration).
 To clear a timer, call clearTimeout(timerId).
  Emits event "onTimeoutEnded" to JS when a timer has ended.
  @property reactContext the React Context for this module.
   */

class BackgroundTimerModule(
    private var reactContext: ReactContext
) : ReactContextBaseJavaModule() {

    private val scope: CoroutineScope = MainScope()
    /**
     * Entries leave when a timer ends or is cleared; if timer ids repeat, lookups match the
     * earliest added entry. JS changes it on its thread and ending timers on the main thread, so
     * both hold its lock.
     */
    private val tasks = mutableListOf<BackgroundJob>()

    override fun getName() = TAG

    @ReactMethod
    fun setTimeout(timerId: Int, duration: Int) {
        Log.d(TAG, "Creating timeout ID $timerId for $duration ms")
        // The lock is held until the entry is added, so an ending timer always finds it.
        synchronized(tasks) {
            val task = scope.launch {
                // A zero or negative duration does not wait, so the event fires on the next dispatch.
                delay(duration.toLong())
                Log.d(TAG, "Timer $timerId has finished. Sending event.")
                // The event goes out before cleanup, so JS is told even if the entry cannot be found.
                sendTimerEnded(timerId)
                clearTask(timerId)
            }
            tasks.add(BackgroundJob(timerId, task))
        }
    }

    @ReactMethod
    fun clearTimeout(timerId: Int) {
        Log.d(TAG, "Clearing timeout manually. ID: $timerId")
        clearTask(timerId)
    }

    private fun clearTask(timerId: Int) = synchronized(tasks) {
        try {
            val backgroundJob = tasks.first { it.timerId == timerId }
            // A finishing timer is still active here and cancels itself, but nothing suspends
            // afterwards, so the removal still runs.
            if (backgroundJob.job.isActive) {
                backgroundJob.job.cancel()
            }
            tasks.remove(backgroundJob)
        } catch (ex: NoSuchElementException) {
            Log.w(TAG, "Did not find the task that needs to be removed. ID: $timerId")
        } catch (ex: Error) {
            val errMsg = "Something went wrong clearing the task. ID: $timerId. Message: ${ex.message}"
            Log.w(TAG, errMsg)
        }
    }

    private fun sendTimerEnded(timerId: Int) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(EVENT_TIMER_ENDED, timerId)
    }

    companion object {
        const val EVENT_TIMER_ENDED = "onTimeoutEnded"
        const val TAG = "BackgroundTimerModule"
    }
}
