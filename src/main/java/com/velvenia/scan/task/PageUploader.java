/*
 * Builds the address for one page of a scan's paged file and passes the page's JPEG bytes to the
 * shared uploader. Errors from the upload itself propagate to the caller.
 */
package com.velvenia.scan.task;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.scan.JpegPutUploader;
import com.velvenia.scan.pages.ScannedPage;
import com.velvenia.utils.URIUtils;

import java.net.MalformedURLException;
import java.util.UUID;

/**
 * Uploads a scanned page into the scan's paged file, at
 * FILES_URI/paged-files/&lt;pagedFileId&gt;/pages/&lt;pageNumber&gt;. Failures throw.
 */
@Singleton
public class PageUploader {
    private final JpegPutUploader uploader;

    @Inject
    PageUploader(JpegPutUploader uploader) {
        this.uploader = uploader;
    }

    public void uploadPage(UUID pagedFileId, ScannedPage page, int pageNumber) {
        try {
            // With paged file id p and page 3, the path appended to FILES_URI is
            // paged-files/p/pages/3. URIUtils.append puts exactly one slash between them.
            var url = URIUtils.append(Environment.FILES_URI, "paged-files/" + pagedFileId + "/pages/" + pageNumber).toURL();
            uploader.upload(url, page.jpeg());
        } catch (MalformedURLException e) {
            // The id and page number always form a valid path, so a malformed URL can only come
            // from FILES_URI. It is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
