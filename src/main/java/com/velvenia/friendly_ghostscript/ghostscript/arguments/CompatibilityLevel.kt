package com.velvenia.friendly_ghostscript.ghostscript.arguments

/**
 * The PDF version of the output, e.g. "1.7".
 */
data class CompatibilityLevel(val version: String) : Argument {
    override fun toString(): String = "-dCompatibilityLevel=$version"
}
