/*
 * Holds one paper format's width and height in microns, as decoded from JSON.
 */
package com.velvenia.scanner

import kotlinx.serialization.Serializable

@Serializable
internal data class PaperFormatInfo(val ippWidthMicrons: Int, val ippHeightMicrons: Int)
