/*
 * Defines fixed GhostScript switches and two argument groups, which the GhostScript class spreads
 * into each command with the headless flags ahead of the device.
 */
package com.velvenia.friendly_ghostscript.ghostscript.arguments

val NO_PAUSE = Switch("-dNOPAUSE")
val QUIET = Switch("-dQUIET")
val BATCH = Switch("-dBATCH")
val PRINTED = Switch("-dPrinted")
val NO_CANCEL = Switch("-dNoCancel")

val HEADLESS_MODE_ARGS = arrayOf<Argument>(NO_PAUSE, QUIET, BATCH)

val PDF_PROCESSING_ARGS = arrayOf<Argument>(
    PRINTED,
    ShowAnnotations(true),
    PreserveAnnotations(true),
    PreserveMarkedContent(false),
    EmbedFonts(true),
)
