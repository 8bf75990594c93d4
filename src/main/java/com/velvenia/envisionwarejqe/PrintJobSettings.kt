package com.velvenia.envisionwarejqe

import kotlinx.serialization.Serializable

/**
 * The job sent with a document: the family to print on, the job's name, the submitting
 * application, the user to charge, the price, the number of pages and of copies.
 */
@Serializable
data class PrintJobSettings(
    val printerFamily: String,
    val jobName: String,
    val application: String,
    val userId: String?,
    val price: Int,
    val pages: Int,
    val copies: Int,
)
