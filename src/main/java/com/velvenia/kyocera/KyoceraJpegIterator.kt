/*
 * hasNext fetches images lazily and holds at most one in next. next() hands that image out and
 * empties the slot, so the next hasNext call fetches again. done stops any further retrieve_image
 * calls once NO_MORE_IMAGES arrives or close is called. Repeated hasNext calls while an image is
 * held return true without a request.
 */
package com.velvenia.kyocera

import com.velvenia.scanner.ScannerException
import com.velvenia.utils.AutoCloseableIterator
import okio.Buffer
import java.io.InputStream

/**
 * The JPEG images of one scan session, fetched with retrieve_image until the scanner answers
 * NO_MORE_IMAGES. While it answers SCANNING it is asked again every second, for at most five
 * minutes per image.
 */
class KyoceraJpegIterator(private val api: Api, private val operationId: String) : AutoCloseableIterator<InputStream> {
    private var next: Buffer? = null
    private var done = false

    override fun hasNext(): Boolean {
        // The deadline starts at each hasNext call, so every image gets its own five minutes.
        val deadline = System.currentTimeMillis() + TIMEOUT_MILLIS
        while (next == null && !done) {
            val buffer = Buffer()
            when (val result = api.retrieveImage(operationId, buffer)) {
                Result.SUCCESS -> {
                    // A SUCCESS with zero bytes written means no image part arrived.
                    if (buffer.size == 0L) throw ScannerException("retrieve_image succeeded without an image")
                    next = buffer
                }
                Result.NO_MORE_IMAGES -> done = true
                Result.SCANNING -> {
                    // The deadline is checked only after a SCANNING answer, so a wait can run up
                    // to one retry past five minutes.
                    if (System.currentTimeMillis() > deadline) throw ScannerException("No image within $TIMEOUT_MILLIS ms")
                    Thread.sleep(RETRY_MILLIS)
                }
                else -> throw ScannerException("Unexpected retrieve_image result: $result")
            }
        }
        return next != null
    }

    override fun next(): InputStream {
        if (!hasNext()) throw NoSuchElementException()
        // The slot is cleared before returning, and the buffer's stream consumes its bytes as they
        // are read.
        return next!!.also { next = null }.inputStream()
    }

    override fun remove() = throw UnsupportedOperationException()

    override fun close() {
        done = true
        // Drops the bytes of an image that was fetched but never taken.
        next?.clear()
        next = null
    }

    private companion object {
        const val RETRY_MILLIS = 1000L
        const val TIMEOUT_MILLIS = 5 * 60 * 1000L
    }
}
