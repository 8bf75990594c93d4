package com.velvenia.friendly_ghostscript.ghostscript.arguments

/**
 * The output device: PostScript level 2 file, or a Windows print queue.
 */
enum class Device(private val deviceName: String) : Argument {
    POSTSCRIPT("ps2write"),
    WINDOWS_PRINT("mswinpr2");

    override fun toString(): String = "-sDEVICE=$deviceName"
}
