/*
 * Makes a FileSource for a PDF file id. The URL is built once, when create is called, while the
 * download and decryption run again each time the source's fetchFile is called. A URL that cannot
 * be formed fails in create with IllegalStateException.
 */
package com.velvenia.print.sources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.encryption.EncryptionUtils;
import com.velvenia.environment.Environment;
import com.velvenia.utils.URIUtils;
import com.velvenia.print.repositories.FileDownloader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import okio.ByteString;

/**
 * Sources of PDFs the cloud keeps encrypted to the connector's key: downloaded from the files
 * server at FILES_URL/&lt;pdfFileId&gt; and decrypted (format in EncryptionUtils).
 */
@Singleton
public class EncryptedPdfFileSourceFactory {
    private final FileDownloader fileDownloader;

    @Inject
    public EncryptedPdfFileSourceFactory(FileDownloader fileDownloader) {
        this.fileDownloader = fileDownloader;
    }

    public FileSource create(UUID pdfFileId) {
        URL url = getUrl(pdfFileId);
        // The whole download is held as a byte array, decrypted, then wrapped in a new ByteString.
        return () -> ByteString.of(EncryptionUtils.decryptPdf(fileDownloader.download(url).toByteArray()));
    }

    private static URL getUrl(UUID pdfFileId) {
        try {
            // The id's standard string form is appended to FILES_URI as the last path segment.
            return URIUtils.append(Environment.FILES_URI, pdfFileId.toString()).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
