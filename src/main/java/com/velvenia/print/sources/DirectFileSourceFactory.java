package com.velvenia.print.sources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.print.repositories.FileDownloader;

import java.net.URL;

/**
 * Sources of PDFs downloaded as they are from the document's URL.
 */
@Singleton
public class DirectFileSourceFactory {
    private final FileDownloader fileDownloader;

    @Inject
    public DirectFileSourceFactory(FileDownloader fileDownloader) {
        this.fileDownloader = fileDownloader;
    }

    public FileSource create(URL url) {
        return () -> fileDownloader.download(url);
    }
}
