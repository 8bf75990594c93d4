package com.velvenia.friendly_ghostscript.util

/**
 * Runs block; if it throws, closes this resource and rethrows. On success the resource stays open.
 */
inline fun <T : AutoCloseable, R> T.closeOnException(block: (T) -> R): R {
    try {
        return block(this)
    } catch (e: Throwable) {
        try {
            close()
        } catch (closeException: Throwable) {
            e.addSuppressed(closeException)
        }
        throw e
    }
}
