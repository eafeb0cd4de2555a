/*
 * Matches weak references that still point to the given delegate; cleared references never match
 * it.
 */
package com.talvetix.klove.stations

import java.lang.ref.WeakReference

internal class StationServiceRemoveDelegateFilter(private val delegate: StationServiceDelegate) :
  (WeakReference<StationServiceDelegate>) -> Boolean {
  override fun invoke(it: WeakReference<StationServiceDelegate>) = it.get() == delegate
}
