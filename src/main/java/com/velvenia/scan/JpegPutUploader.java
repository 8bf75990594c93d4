/*
 * Uploads one scanned JPEG page to a given URL with an HTTP PUT. The request starts from the one
 * HttpAuthorization builds for the URL, so its headers are kept, and is sent synchronously on a
 * single OkHttp client shared by every instance. Any failure, whether a non-success status or an
 * I/O error, surfaces as an unchecked UploadException.
 */
package com.velvenia.scan;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.scan.exceptions.UploadException;
import com.velvenia.utils.HttpAuthorization;
import com.velvenia.utils.HttpUtils;

import java.io.IOException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.ByteString;

@Singleton
public class JpegPutUploader {
    private static final OkHttpClient client = new OkHttpClient.Builder().build();
    private final HttpAuthorization httpAuthorization;

    @Inject
    JpegPutUploader(HttpAuthorization httpAuthorization) {
        this.httpAuthorization = httpAuthorization;
    }

    public void upload(URL url, ByteString scannedPage) {
        var request = httpAuthorization.buildRequest(url).newBuilder()
                .put(RequestBody.create(scannedPage, MediaType.parse("image/jpeg")))
                .build();

        // The response is closed by try-with-resources. The UploadException thrown inside is
        // unchecked, so the catch below does not rewrap it; an IOException from reading the error
        // body is wrapped like a transport failure.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new UploadException(response.code(), response.message(),
                        HttpUtils.getBody(response).string());
            }
        } catch (IOException e) {
            throw new UploadException(e);
        }
    }
}
