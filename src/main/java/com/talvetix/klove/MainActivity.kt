package com.talvetix.klove

import com.facebook.react.ReactActivity

/**
 * The app's screen: React Native renders the JS app's main component in it.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "main"
}
