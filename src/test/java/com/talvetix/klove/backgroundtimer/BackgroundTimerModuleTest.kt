/*
 * Checks, on the main looper's clock, that a timeout emits its id as onTimeoutEnded only once its
 * whole duration has passed, and that a cleared timeout never emits.
 */
package com.talvetix.klove.backgroundtimer

import com.talvetix.klove.emitted
import com.talvetix.klove.idleMainLooper
import com.talvetix.klove.module
import com.talvetix.klove.reactModules
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundTimerModuleTest {
    @Test
    fun setTimeoutEmitsItsIdAfterItsDurationAndClearTimeoutCancels() {
        val timers = reactModules().module<BackgroundTimerModule>()

        timers.setTimeout(7, 1000)
        timers.setTimeout(8, 1000)
        timers.clearTimeout(8)

        // At 999 of 1000 ms nothing may have fired; one more ms reaches the deadline, so only 7 is
        // emitted, as 8 was cleared.
        idleMainLooper(999)
        assertEquals(emptyList<Any?>(), emitted("onTimeoutEnded"))
        idleMainLooper(1)
        assertEquals(listOf(7), emitted("onTimeoutEnded"))
    }
}
