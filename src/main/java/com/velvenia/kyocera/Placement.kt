package com.velvenia.kyocera

import kotlinx.serialization.Serializable

/**
 * Where the originals are placed: on the glass or in the document processor (feeder).
 */
@Serializable
enum class Placement {
    PLATEN,
    DOCUMENT_PROCESSOR,
}
