/*
 * Ghostscript switch that sets the color conversion strategy by name.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class ColorConversionStrategy(val strategy: String) : Argument {
    override fun toString(): String = "-sColorConversionStrategy=$strategy"
}
