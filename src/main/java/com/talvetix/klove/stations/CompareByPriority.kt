/*
 * Orders two network channels by ascending priority, usable as a comparator.
 */
package com.talvetix.klove.stations

import com.talvetix.klove.audio.models.NetworkChannel

internal fun compareByPriority(a: NetworkChannel, b: NetworkChannel): Int {
    return compareValues(a.priority, b.priority)
}
