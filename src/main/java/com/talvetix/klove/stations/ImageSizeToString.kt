package com.talvetix.klove.stations

/**
 * Short slug for each image size.
 */
internal fun imageSizeToString(size: ImageSize): String {
  // Exhaustive when: a new ImageSize value fails compilation until it gets a slug.
  return when (size) {
    ImageSize.SMALL -> "sm"
    ImageSize.MEDIUM -> "md"
    ImageSize.LARGE -> "lg"
    ImageSize.EXTRA_LARGE -> "xl"
  }
}
