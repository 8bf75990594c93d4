/*
 * Switch for drawing annotations: ShowAnnotations(true) gives -dShowAnnots=true.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class ShowAnnotations(val bool: Boolean) : Argument {
    override fun toString(): String = "-dShowAnnots=$bool"
}
