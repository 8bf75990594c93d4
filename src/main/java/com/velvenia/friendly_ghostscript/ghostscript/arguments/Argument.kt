package com.velvenia.friendly_ghostscript.ghostscript.arguments

/**
 * One command-line argument of Ghostscript; toString() gives the exact switch.
 */
interface Argument
