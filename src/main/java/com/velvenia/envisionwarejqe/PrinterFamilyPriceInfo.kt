package com.velvenia.envisionwarejqe

import kotlinx.serialization.Serializable

/**
 * The first freeUnits units of a job are free; a maximumUnits of 0 means no limit.
 */
@Serializable
data class PrinterFamilyPriceInfo(
    val unit: PriceUnit,
    val pricePerUnit: Int,
    val freeUnits: Int,
    val maximumUnits: Int,
)
