/*
 * Downloads a file over HTTP with an authorized request, reads the whole body into memory, and
 * logs its size, duration and throughput.
 */
package com.velvenia.print.repositories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.print.exception.FileDownloaderException;
import com.velvenia.utils.HttpAuthorization;
import com.velvenia.utils.HttpUtils;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

/**
 * Downloads files
 */
@Singleton
public class FileDownloader {

    /**
     * One client serves every download of this singleton, with OkHttp's default timeouts.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final HttpAuthorization httpAuthorization;

    @Inject
    public FileDownloader(HttpAuthorization httpAuthorization) {
        this.httpAuthorization = httpAuthorization;
    }

    public ByteString download(URL url) {
        Instant start = Instant.now();

        Request request = httpAuthorization.buildRequest(url);

        try {
            // The call runs synchronously. A status outside 200–299 raises FileDownloaderException
            // carrying the response line and body text, and any IOException is wrapped in the same
            // exception type.
            Response response = client.newCall(request).execute();
            ResponseBody body = HttpUtils.getBody(response);
            if (!response.isSuccessful()) {
                throw new FileDownloaderException(String.format("Got error downloading file: %s%n%s", response, body.string()));
            }

            ByteString bodyByteString = ByteString.of(body.bytes());

            // The duration covers building the request, the call and reading the body. Throughput
            // example: a 1,000,000-byte body read in 2.0 seconds logs 8,000,000 / 2.0 = 4,000,000
            // bits per second.
            Duration duration = Duration.between(start, Instant.now());
            double seconds = (double) duration.toNanos() / 1_000_000_000;

            Log.info("file_downloaded",
                    JsonKeyValuePair.kv("sizeBytes", bodyByteString.size()),
                    JsonKeyValuePair.kv("timeSeconds", seconds),
                    JsonKeyValuePair.kv("bitsPerSecond", (8 * bodyByteString.size()) / seconds)
            );

            return bodyByteString;
        } catch (IOException e) {
            throw new FileDownloaderException(e);
        }
    }

}
