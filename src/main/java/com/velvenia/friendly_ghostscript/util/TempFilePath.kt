package com.velvenia.friendly_ghostscript.util

import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path

/**
 * A new empty temporary file; closing it deletes the file.
 */
class TempFilePath : Closeable {
    val path: Path = Files.createTempFile("velvenia_", "_ghostscript_output")

    override fun close() {
        Files.deleteIfExists(path)
    }
}
