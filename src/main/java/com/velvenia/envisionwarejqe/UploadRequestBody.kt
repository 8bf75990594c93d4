/*
 * Wraps an okio Source as an OkHttp request body that copies the source's bytes into the request
 * when written, declaring no content type.
 */
package com.velvenia.envisionwarejqe

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Source

internal class UploadRequestBody(
    private val body: Source,
) : RequestBody() {
    override fun contentType(): MediaType? {
        return null
    }

    override fun writeTo(sink: BufferedSink) {
        sink.writeAll(body)
    }
}
