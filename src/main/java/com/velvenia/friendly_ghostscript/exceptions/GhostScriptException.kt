package com.velvenia.friendly_ghostscript.exceptions

/**
 * Ghostscript exited with a non-zero code, or reported a critical error on stderr.
 */
class GhostScriptException(exitCode: Int, errorMessage: String) :
    RuntimeException("Ghostscript failed with exit code $exitCode: $errorMessage")
