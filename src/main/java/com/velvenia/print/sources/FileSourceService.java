/*
 * Chooses how a print document's file is obtained by handing it to one of three injected
 * factories. A document with a URL always gets a direct source, even if it also has a scan id.
 * Otherwise a scan id selects a scanned-pages source, and anything else becomes an encrypted PDF
 * source.
 */
package com.velvenia.print.sources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.print.Document;

import java.net.URL;

@Singleton
public class FileSourceService {
    private final DirectFileSourceFactory directFileSourceFactory;
    private final EncryptedPdfFileSourceFactory encryptedPdfFileSourceFactory;
    private final ScannedPagesFileSourceFactory scannedPagesFileSourceFactory;

    @Inject
    public FileSourceService(
            DirectFileSourceFactory directFileSourceFactory,
            EncryptedPdfFileSourceFactory encryptedPdfFileSourceFactory,
            ScannedPagesFileSourceFactory scannedPagesFileSourceFactory) {
        this.directFileSourceFactory = directFileSourceFactory;
        this.encryptedPdfFileSourceFactory = encryptedPdfFileSourceFactory;
        this.scannedPagesFileSourceFactory = scannedPagesFileSourceFactory;
    }

    public FileSource getDocumentFileSource(Document document) {
        URL url = document.url();
        // Precedence is URL, then scanId, then pdfFileId. The last branch is taken without
        // checking that pdfFileId is set.
        if (url != null) {
            return directFileSourceFactory.create(url);
        } else if (document.scanId() != null) {
            return scannedPagesFileSourceFactory.create(document.scanId(), document.paperFormat(), document.pages());
        } else {
            return encryptedPdfFileSourceFactory.create(document.pdfFileId());
        }
    }
}
