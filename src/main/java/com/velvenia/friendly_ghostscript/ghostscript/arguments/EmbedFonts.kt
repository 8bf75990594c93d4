/*
 * Switch for font embedding: EmbedFonts(true) gives -dEmbedAllFonts=true.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class EmbedFonts(val bool: Boolean) : Argument {
    override fun toString(): String = "-dEmbedAllFonts=$bool"
}
