package com.velvenia.kyocera

import kotlinx.serialization.Serializable

/**
 * Scan resolution as horizontal by vertical dots per inch.
 */
@Serializable
enum class Resolution(val dpi: Int) {
    DPI_200X200(200),
    DPI_300X300(300),
    DPI_400X400(400),
    DPI_600X600(600),
}
