/*
 * Switch for keeping annotations: PreserveAnnotations(false) gives -dPreserveAnnots=false.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class PreserveAnnotations(val bool: Boolean) : Argument {
    override fun toString(): String = "-dPreserveAnnots=$bool"
}
