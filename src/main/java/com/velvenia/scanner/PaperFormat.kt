/*
 * Maps each paper format to its width and height in microns, which are decoded once from a bundled
 * JSON resource into a map keyed by enum constant.
 */
package com.velvenia.scanner

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

enum class PaperFormat {
    A4,
    A3,
    LETTER,
    LEGAL,
    LEDGER;

    /**
     * The !! throws if the resource has no entry for this constant.
     */
    fun getWidthInMicrons() = PAPER_FORMAT_INFO[this]!!.ippWidthMicrons
    fun getHeightInMicrons() = PAPER_FORMAT_INFO[this]!!.ippHeightMicrons


    companion object {
        @OptIn(ExperimentalSerializationApi::class)
        private val PAPER_FORMAT_INFO: Map<PaperFormat, PaperFormatInfo> =
            PaperFormat::class.java.classLoader
                .getResourceAsStream("paper-formats/paper-formats.json")
                .use { inputStream -> Json { ignoreUnknownKeys = true }.decodeFromStream(inputStream!!) }
    }
}
