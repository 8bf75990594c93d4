package com.velvenia.envisionwarejqe

import kotlinx.serialization.Serializable

/**
 * The one paper format a printer family prints: width and height in deci-millimetres.
 */
@Serializable
data class PrinterFamilyFormatInfo(
    val width: Int,
    val height: Int,
    val color: ColorMode,
    val duplex: DuplexMode,
)
