/*
 * Bridges a callback to a suspended coroutine: invoking it resumes the continuation successfully
 * with the delivered station array.
 */
package com.talvetix.klove.stations

import com.talvetix.klove.audio.models.NetworkChannel
import kotlin.coroutines.Continuation

internal class StationServiceGetStationsCallback(
  private val continuation: Continuation<Array<NetworkChannel>>
) : (Array<NetworkChannel>) -> Unit {
  override fun invoke(it: Array<NetworkChannel>) {
    continuation.resumeWith(Result.success(it))
  }
}
