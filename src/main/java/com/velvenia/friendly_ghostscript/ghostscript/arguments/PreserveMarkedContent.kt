/*
 * toString renders the flag, for example -dPreserveMarkedContent=false, as one command argument.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

data class PreserveMarkedContent(val bool: Boolean) : Argument {
    override fun toString(): String {
        return "-dPreserveMarkedContent=$bool"
    }
}
