/*
 * Holds a print job's id, its documents and current status, serializable with
 * kotlinx.serialization.
 */
package com.velvenia.print.microsoftup.api

import kotlinx.serialization.Serializable

@Serializable
data class PrintJob(
    val id: String,
    val documents: List<Document>,
    val status: PrintJobStatus,
)
