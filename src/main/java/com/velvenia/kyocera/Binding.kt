package com.velvenia.kyocera

import kotlinx.serialization.Serializable

/**
 * Binding edge of duplex originals: left or right, so back sides turn over the long edge of a
 * portrait page.
 */
@Serializable
enum class Binding {
    LEFT_RIGHT,
}
