package com.velvenia.print.ipp.transport;

import com.hp.jipp.encoding.IppInputStream;
import com.hp.jipp.encoding.IppPacket;
import com.hp.jipp.trans.IppPacketData;
import com.velvenia.http.CachingAuthenticatorInterceptor;
import com.velvenia.http.CustomOkHttpClientBuilderBuilder;
import com.velvenia.print.ipp.transport.exceptions.IppClientConnectionException;
import com.velvenia.print.ipp.transport.exceptions.IppOperationException;
import com.velvenia.print.ipp.transport.exceptions.IppOperationInterruptedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.http2.ConnectionShutdownException;

import org.tinylog.Logger;

/** Helper class to abstract transmitting IPP data over HTTP */
class HttpClientTransport {
    private final static Duration CONNECT_TIMEOUT = Duration.ofSeconds(8);
    private final static Duration CALL_TIMEOUT = Duration.ofMinutes(2);  // must be longer than connectTimeout

    public final static OkHttpClient client = new CustomOkHttpClientBuilderBuilder()
            .ignoreSslErrors()
            .unlimitedConcurrentRequests()
            .build()

            // no read/write timeout
            .readTimeout(CustomOkHttpClientBuilderBuilder.NO_TIMEOUT)
            .writeTimeout(CustomOkHttpClientBuilderBuilder.NO_TIMEOUT)
            .connectTimeout(CONNECT_TIMEOUT)   // only applies to the connect(2) call
            .callTimeout(CALL_TIMEOUT)   // The call timeout spans the entire call: resolving DNS, connecting, writing the request body, server processing, and reading the response body!
            .addInterceptor(new CachingAuthenticatorInterceptor(new CupsLocalAuthenticator()))
            .build();

    /**
     * Performs the passed IPP request and returns the resulting data.
     * Wraps all underlying exceptions and maps them to our custom exceptions.
     *
     * @param uri    where the printer is reachable at
     * @param request the data for the request
     * @param timeout to wait for the operation
     * @return data from the received IPP response
     */
    public IppPacketData sendData(URI uri, IppBytePacketData request, Duration timeout) throws IllegalArgumentException {
        if (timeout.compareTo(CONNECT_TIMEOUT) <= 0) {
            throw new IllegalArgumentException("given timeout is not greater than the connect timeout!");
        }

        try {
            return tryToSendData(uri, request, timeout);
        } catch (IOException e) {
            // an IO problem, e.g. on the socket or on a stream, counts as a connection problem
            throw new IppClientConnectionException(e);
        } catch (InterruptedException e) {
            throw new IppOperationInterruptedException(e);
        } catch (ExecutionException e) {
            var cause = e.getCause();

            throw isConnectionException(cause)
                    ? new IppClientConnectionException(cause)
                    : new IppOperationException(cause);
        }
    }

    private IppPacketData tryToSendData(URI uri, IppBytePacketData ippRequest, Duration timeout) throws IOException, ExecutionException, InterruptedException {
        var call = prepareCall(uri, ippRequest, timeout);
        var response = new ResponseFuture(call).get();

        if (!response.isSuccessful()) {
            String contentType = response.header("Content-Type", "");
            Logger.error("Got '{} {}' HTTP status from IPP request with Content-Type '{}'", response.code(), response.message(), contentType);
        }
        return buildIppResponse(response);
    }

    private Request buildRequest(URI uri, IppBytePacketData ippRequest) throws IOException {
        return new Request.Builder()
                .url(uri.toURL())
                .post(new IppRequestBody(ippRequest))
                .addHeader("Accept-Encoding", "gzip, identity")
                .build();
    }

    private Call prepareCall(URI uri, IppBytePacketData ippRequest, Duration timeout) throws IOException {
        var request = buildRequest(uri, ippRequest);

        return client.newBuilder()
                .callTimeout(timeout)
                .build()
                .newCall(request);
    }

    private IppPacketData buildIppResponse(okhttp3.Response response) throws IOException {
        try (InputStream contentStream = response.body().byteStream()) {
            var content = contentStream.readAllBytes();
            var in = new IppInputStream(new ByteArrayInputStream(content));
            IppPacket packet = in.readPacket();
            return new IppPacketData(packet);
        }
    }

    private boolean isConnectionException(Throwable e) {
        return e instanceof SocketTimeoutException
                || e instanceof ConnectException
                || e instanceof UnknownHostException
                || e instanceof ConnectionShutdownException
                || e instanceof NoRouteToHostException;
    }
}
