package com.velvenia.kyocera

import kotlinx.serialization.Serializable

/**
 * Where the top edge of the original's content lies as placed.
 */
@Serializable
enum class Orientation {
    TOP_EDGE_TOP,
    TOP_EDGE_LEFT,
}
