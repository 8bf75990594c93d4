package com.velvenia.friendly_ghostscript.ghostscript.arguments

/**
 * A switch passed as written, e.g. -dNOPAUSE.
 */
data class Switch(val value: String) : Argument {
    override fun toString(): String = value
}
