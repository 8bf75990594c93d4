package com.velvenia.kyocera

import kotlinx.serialization.Serializable

/**
 * Kind of content on the originals, which the scanner tunes its image processing to.
 */
@Serializable
enum class ImageMode {
    TEXT_AND_PHOTO,
}
