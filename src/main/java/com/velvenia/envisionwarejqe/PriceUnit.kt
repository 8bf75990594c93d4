package com.velvenia.envisionwarejqe

import kotlinx.serialization.Serializable

/**
 * What a printer family charges for: each printed page, or each sheet of paper.
 */
@Serializable
enum class PriceUnit {
    Page,
    Sheet,
}
