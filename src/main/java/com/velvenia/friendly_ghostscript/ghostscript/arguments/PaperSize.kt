package com.velvenia.friendly_ghostscript.ghostscript.arguments

/**
 * Ghostscript's names of the paper sizes the connector prints on.
 */
enum class PaperSize(private val paperName: String) : Argument {
    A4("a4"),
    A3("a3"),
    LETTER("letter"),
    LEGAL("legal"),
    LEDGER("ledger");

    override fun toString(): String = "-sPAPERSIZE=$paperName"
}
