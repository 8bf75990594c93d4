package com.velvenia.kyocera

import com.velvenia.scanner.InputSource
import com.velvenia.scanner.PaperFormat
import com.velvenia.scanner.ScanSettings
import com.velvenia.scanner.ScannerException
import com.velvenia.scanner.Resolution as ScanResolution

/**
 * A portrait placement gives the portrait size where the paper has two, and the content's top edge
 * on top; a landscape placement gives the landscape size and the top edge on the left.
 */
fun convertSizeAndOrientation(paperFormat: PaperFormat, orientation: ScanSettings.Orientation): Pair<Size, Orientation> {
    val portrait = orientation == ScanSettings.Orientation.PORTRAIT
    val size = when (paperFormat) {
        PaperFormat.A4 -> if (portrait) Size.A4R else Size.A4
        PaperFormat.LETTER -> if (portrait) Size.LETTER_R else Size.LETTER
        PaperFormat.A3 -> Size.A3
        PaperFormat.LEGAL -> Size.LEGAL
        PaperFormat.LEDGER -> Size.LEDGER
    }
    return size to if (portrait) Orientation.TOP_EDGE_TOP else Orientation.TOP_EDGE_LEFT
}

fun convertResolution(resolution: ScanResolution): Resolution =
    Resolution.entries.find { it.dpi == resolution.xResolution() && it.dpi == resolution.yResolution() }
        ?: throw ScannerException("Unsupported resolution: $resolution")

fun convertDuplex(inputSource: InputSource): DuplexMode = when (inputSource) {
    InputSource.FEEDER_DUPLEX, InputSource.SINGLE_FEEDER_DUPLEX -> DuplexMode.DUPLEX
    InputSource.FLATBED, InputSource.FEEDER, InputSource.SINGLE_FEEDER -> DuplexMode.SIMPLEX
}

/**
 * Only duplex scans have a binding edge.
 */
fun convertBinding(inputSource: InputSource): Binding? =
    if (convertDuplex(inputSource) == DuplexMode.DUPLEX) Binding.LEFT_RIGHT else null

fun convertPlacement(inputSource: InputSource): Placement =
    if (inputSource == InputSource.FLATBED) Placement.PLATEN else Placement.DOCUMENT_PROCESSOR
