/*
 * Sends a PDF to the preprocessing endpoint as a multipart form and returns the processed bytes
 * the service sends back. Each call posts the file together with a JSON options part that asks for
 * extended compatibility. It then logs the size of the result, the elapsed time and the
 * throughput, computed the same way as for downloads.
 */
package com.velvenia.print.repositories;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.json.Json;
import com.velvenia.logging.Log;
import com.velvenia.print.exception.RemoteFileProcessingException;
import com.velvenia.utils.HttpAuthorization;
import com.velvenia.utils.HttpUtils;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

/**
 * Sends files to remote file processing service
 */
@Singleton
public class RemoteFileProcessing {

    /**
     * Reads may wait up to one minute for the processed file. Other timeouts keep OkHttp's
     * defaults.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(Duration.ofMinutes(1))
            .build();
    private final HttpAuthorization httpAuthorization;
    private final URL url;

    @Inject
    public RemoteFileProcessing(HttpAuthorization httpAuthorization) {
        this.httpAuthorization = httpAuthorization;
        try {
            // The endpoint is resolved once. A malformed value fails construction with a
            // RuntimeException, so creating this singleton fails instead of each call.
            this.url = Environment.PREPROCESS_URI.toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public ByteString process(ByteString fileContent) {
        Instant start = Instant.now();

        // The options always carry extendedCompatibility set to true. The caller's own setting
        // only decides whether this method is called at all.
        JsonObject options = Json.builder()
                .append("extendedCompatibility", true)
                .build();

        RequestBody jsonBody = RequestBody.create(options.toString(), MediaType.get("application/json"));

        RequestBody fileBody = RequestBody.create(fileContent.toByteArray(), MediaType.get("application/pdf"));

        // The PDF goes in a form part named file with filename file.pdf. The JSON goes in a part
        // named options, added with its own Content-Disposition header so it keeps its
        // application/json type and has no filename.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file.pdf", fileBody)
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"options\""), jsonBody)
                .build();

        // The authorized request is copied into a builder and switched to POST with the multipart
        // body, keeping the headers that HttpAuthorization set.
        Request request = httpAuthorization.buildRequest(url)
                .newBuilder()
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            ResponseBody body = HttpUtils.getBody(response);
            // A status outside 200–299 raises RemoteFileProcessingException with the response and
            // body text. Any IOException, including a read timeout, is wrapped in the same type.
            if (!response.isSuccessful()) {
                throw new RemoteFileProcessingException(String.format("Got error processing file: %s%n%s", response, body.string()));
            }

            ByteString bodyByteString = ByteString.of(body.bytes());

            Duration duration = Duration.between(start, Instant.now());
            double seconds = (double) duration.toNanos() / 1_000_000_000;

            Log.info("file_processed",
                    JsonKeyValuePair.kv("sizeBytes", bodyByteString.size()),
                    JsonKeyValuePair.kv("timeSeconds", seconds),
                    JsonKeyValuePair.kv("bitsPerSecond", (8 * bodyByteString.size()) / seconds)
            );

            return bodyByteString;
        } catch (IOException e) {
            throw new RemoteFileProcessingException(e);
        }
    }

}
