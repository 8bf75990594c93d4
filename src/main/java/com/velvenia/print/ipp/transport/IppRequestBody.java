/*
 * Sends an IPP request over HTTP as the encoded IPP packet followed directly by the raw document
 * bytes, with content type application/ipp. Because contentLength returns -1, the length is
 * unknown to OkHttp, so the body is sent chunked and can be written only as it is produced.
 */
package com.velvenia.print.ipp.transport;

import com.hp.jipp.encoding.IppOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/** HTTP Request Body which holds an IPP request */
class IppRequestBody extends RequestBody {

    private final IppBytePacketData packetData;

    public IppRequestBody(final IppBytePacketData packetData) {
        this.packetData = packetData;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/ipp");
    }

    @Override
    public long contentLength() {
        return -1;
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        try {
            writePacket(sink);
            writeData(sink);
        } finally {
            // The sink is closed even if writing fails. Runtime exceptions from close are
            // rethrown, and checked ones are ignored.
            try {
                sink.close();
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception ignored) {
            }
        }
    }

    private void writePacket(BufferedSink sink) throws IOException {
        try (var out = new ByteArrayOutputStream();
             var ippOut = new IppOutputStream(out)) {
            // The packet is encoded into memory first, so the sink receives it as a single byte
            // array.
            ippOut.write(packetData.getPacket());   // note that closing does not mess with the buffer
            sink.write(out.toByteArray());
        }
    }

    private void writeData(BufferedSink sink) throws IOException {
        sink.write(packetData.getData());
    }
}
