/*
 * Checks the app's start wiring: MainApplication's host lists AppPackage among its packages, and
 * the launch intent for the app's package opens MainActivity.
 */
package com.talvetix.klove

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun theApplicationHandsReactNativeTheModulesAndTheLauncherOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // getPackages is protected on ReactNativeHost, so it is called by reflection with access
        // turned on.
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
            .invoke(app.reactNativeHost) as List<*>
        assertTrue(packages.filterIsInstance<ReactPackage>().any { it is AppPackage })
        // The launch intent is null unless the manifest declares a launcher activity, in which
        // case the !! fails the test.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    }
}
