/*
 * Builds the preview address for one page and passes its JPEG bytes to the shared uploader.
 * Problems are reported only to the log.
 */
package com.velvenia.scan.task;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.logging.Log;
import com.velvenia.scan.JpegPutUploader;
import com.velvenia.scan.pages.ScannedPage;
import com.velvenia.utils.URIUtils;

import java.util.UUID;

/**
 * Uploads the preview of a scanned page to PREVIEW_URI/&lt;previewId&gt;/&lt;pageNumber&gt;. A
 * preview is best effort: a failure is only logged.
 */
@Singleton
public class PreviewUploader {
    private final JpegPutUploader uploader;

    @Inject
    PreviewUploader(JpegPutUploader uploader) {
        this.uploader = uploader;
    }

    public void uploadPreview(UUID previewId, ScannedPage page, int pageNumber) {
        try {
            // With preview id p and page 2, the URL is PREVIEW_URI/p/2.
            var url = URIUtils.append(Environment.PREVIEW_URI, previewId + "/" + pageNumber).toURL();
            uploader.upload(url, page.jpeg());
        } catch (Exception e) {
            Log.error(e, "preview_upload_error", kv("previewId", previewId), kv("pageNumber", pageNumber));
        }
    }
}
