package com.velvenia.kyocera

import kotlinx.serialization.Serializable

/**
 * Original size as placed. A4 and LETTER lie landscape; A4R and LETTER_R are the same papers
 * turned to portrait. A3, LEGAL and LEDGER have one placement each.
 */
@Serializable
enum class Size {
    A3,
    A4,
    A4R,
    LETTER,
    LETTER_R,
    LEGAL,
    LEDGER,
}
