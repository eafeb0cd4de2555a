// Stand-in for React Native's JS event emitter behind ReactContext.getJSModule (it needs a running
// JS instance): each emit is handed to the listener and kept, in order, as JS would receive it.
package com.talvetix.klove.stubs

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactContext
import java.lang.reflect.Proxy
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReactContext::class)
class ShadowReactContext {
    companion object {
        /** Every event emitted to JS: its name and its payload. */
        @JvmStatic
        val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

        /** Called with each event as it is emitted. */
        @JvmStatic
        var listener: (String, Any?) -> Unit = { _, _ -> }
    }

    @Implementation
    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
        val module = Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { proxy, method, args ->
            when (method.name) {
                "emit" -> {
                    val event = args[0] as String to args.getOrNull(1)
                    events.add(event)
                    listener(event.first, event.second)
                    null
                }
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                "toString" -> jsInterface.simpleName
                else -> null
            }
        }
        return jsInterface.cast(module)
    }
}
