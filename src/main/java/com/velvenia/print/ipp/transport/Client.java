/*
 * Sends one Request to a printer and returns its converted result. The packet is built against the
 * ipp/ipps URI, any media is read fully into memory, and both are posted through the transport to
 * the http URI derived once at construction. A response that is not successful stops the call
 * before the request's converter runs.
 */
package com.velvenia.print.ipp.transport;

import com.velvenia.print.ipp.requests.Request;
import com.velvenia.print.ipp.transport.exceptions.IppOperationException;
import com.velvenia.print.models.Media;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Sends IPP requests to one printer: the packet names the ipp/ipps printer URI and travels over
 * http/https to the same host, port (631 when none is given) and path.
 */
public class Client {
    private static final int DEFAULT_IPP_PORT = 631;

    private final URI printerUri;
    private final URI httpUri;
    /**
     * One transport per client, reused by every call.
     */
    private final HttpClientTransport transport = new HttpClientTransport();

    public Client(URI printerUri) {
        this.printerUri = printerUri;
        this.httpUri = toHttpUri(printerUri);
    }

    /**
     * @throws IppOperationException when the printer answers with an unsuccessful status
     */
    public <T> T sendRequest(Request<T> request) {
        // The whole document is held as a byte array; no media gives an empty array.
        var data = new IppBytePacketData(request.getPacket(printerUri), readMedia(request.getMedia()));
        var response = new Response(transport.sendData(httpUri, data, request.getTimeout()).getPacket());
        // Converters therefore only ever see successful responses.
        if (!response.isSuccessful()) {
            throw new IppOperationException("IPP request to %s failed: %s".formatted(printerUri, response));
        }
        return request.getResponseConverter().apply(response);
    }

    private static byte[] readMedia(Optional<Media> media) {
        if (media.isEmpty()) {
            return new byte[0];
        }
        // The stream is closed even when reading fails; the IOException is wrapped because
        // sendRequest declares no checked exceptions.
        try (InputStream contents = media.get().getContents()) {
            return contents.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static URI toHttpUri(URI uri) {
        var scheme = "ipps".equalsIgnoreCase(uri.getScheme()) ? "https" : "http";
        var port = uri.getPort() == -1 ? DEFAULT_IPP_PORT : uri.getPort();
        try {
            return new URI(scheme, uri.getUserInfo(), uri.getHost(), port, uri.getPath(), uri.getQuery(), null);
        } catch (URISyntaxException e) {
            // A URI that cannot be rebuilt makes the constructor throw.
            throw new IllegalArgumentException(e);
        }
    }
}
