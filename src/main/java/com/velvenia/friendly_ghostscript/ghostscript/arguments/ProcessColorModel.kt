/*
 * Switch naming the process color model, appended to -sProcessColorModel= unchanged.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class ProcessColorModel(val model: String) : Argument {
    override fun toString(): String = "-sProcessColorModel=$model"
}
