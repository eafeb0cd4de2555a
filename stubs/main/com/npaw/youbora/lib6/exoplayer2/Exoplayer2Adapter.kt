// Stand-in for the NPAW (Youbora) analytics SDK's ExoPlayer adapter, which is not served: it
// holds the player and reports nothing.
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.ExoPlayer

class Exoplayer2Adapter(val player: ExoPlayer)
