/*
 * Four image size constants, whose ordinals follow declaration order from SMALL at 0.
 */
package com.talvetix.klove.stations

enum class ImageSize {
    SMALL,
    MEDIUM,
    LARGE,
    EXTRA_LARGE
}
