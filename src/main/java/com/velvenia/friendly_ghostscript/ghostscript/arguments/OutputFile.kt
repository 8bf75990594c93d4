/*
 * Switch naming Ghostscript's output file, appended to -sOutputFile= as given.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class OutputFile(val file: String) : Argument {
    override fun toString(): String = "-sOutputFile=$file"
}
