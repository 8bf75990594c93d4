/*
 * Ghostscript switch for the copy count: Copies(2) gives -dNumCopies=2.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class Copies(val copies: Int) : Argument {
    override fun toString(): String = "-dNumCopies=$copies"
}
