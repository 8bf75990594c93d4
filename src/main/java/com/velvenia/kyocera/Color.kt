/*
 * Scanner color mode; FULL_COLOR is the only value defined here.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable

@Serializable
enum class Color {
    FULL_COLOR,
}
