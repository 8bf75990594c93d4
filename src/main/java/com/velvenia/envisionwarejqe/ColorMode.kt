/*
 * A printer family's colour mode, decoded from JQE JSON by these exact constant names.
 */
package com.velvenia.envisionwarejqe

import kotlinx.serialization.Serializable

@Serializable
enum class ColorMode {
    Color,
    BlackAndWhite,
}
