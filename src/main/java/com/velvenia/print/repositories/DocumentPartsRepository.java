/*
 * Turns a document and its optional settings into print options, then fetches the document's PDF
 * and splits it through SplitFileRepository, which applies the same settings.
 */
package com.velvenia.print.repositories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.PrintOptionsAdapter;
import com.velvenia.print.postprocessing.PrintOptions;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.print.sources.FileSourceService;

import org.jspecify.annotations.Nullable;

/**
 * Gets document parts from PDF files, preprocessed according to document and print options
 */
@Singleton
public class DocumentPartsRepository {

    private final SplitFileRepository repository;
    private final PrintOptionsAdapter printOptionsAdapter;
    private final FileSourceService fileSourceService;

    @Inject
    public DocumentPartsRepository(SplitFileRepository repository,
                                   PrintOptionsAdapter printOptionsAdapter,
                                   FileSourceService fileSourceService) {
        this.repository = repository;
        this.printOptionsAdapter = printOptionsAdapter;
        this.fileSourceService = fileSourceService;
    }

    public SplitFile getPreprocessedFile(Document document,
                                         boolean allowSplitting,
                                         @Nullable DocumentSettings documentSettings
    ) {
        PrintOptions options = printOptionsAdapter.getAsPrintOptions(document, documentSettings);

        // When splitting is not allowed, pagesPerPart is set to 0 on the options the adapter
        // returned, before they reach the splitter. The settings, possibly null, are passed on
        // unchanged.
        if (!allowSplitting) {
            options.pagesPerPart = 0;
        }

        return repository.get(fileSourceService.getDocumentFileSource(document), options, documentSettings);
    }

}
