/*
 * Scan output file format; JPEG is the only value defined.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable

@Serializable
enum class FileFormat {
    JPEG,
}
