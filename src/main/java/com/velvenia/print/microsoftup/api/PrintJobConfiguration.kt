/*
 * Serializable print settings for a job; scaling is nullable, so a configuration may leave it
 * unset.
 */
package com.velvenia.print.microsoftup.api

import kotlinx.serialization.Serializable

@Serializable
data class PrintJobConfiguration(
    val mediaSize: MediaSize,
    val colorMode: ColorMode,
    val duplexMode: DuplexMode,
    val copies: Int,
    val scaling: Scaling?,
)
