// Stand-in for the NPAW (Youbora) analytics SDK's Plugin, which is not served: it keeps its
// options, activity and adapter and sends nothing.
package com.npaw.youbora.lib6.plugin

import android.app.Activity
import android.content.Context
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter

class Plugin(val options: Options, val context: Context) {
    var activity: Activity? = null
        private set
    var adapter: Exoplayer2Adapter? = null
        private set

    fun setActivity(activity: Activity?) { this.activity = activity }
    fun setAdapter(adapter: Exoplayer2Adapter?) { this.adapter = adapter }
}
