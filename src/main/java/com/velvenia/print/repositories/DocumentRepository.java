/*
 * Hands each fetch to ThreadUtils.submit and returns the Future at once. The caller waits on that
 * Future for the document, and a failed fetch surfaces from Future.get.
 */
package com.velvenia.print.repositories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.service.DocumentService;
import com.velvenia.print.Document;
import com.velvenia.utils.ThreadUtils;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Fetches documents from the cloud (GET.DOCUMENT) beside the caller.
 */
@Singleton
public class DocumentRepository {
    private final DocumentService documentService;

    @Inject
    public DocumentRepository(DocumentService documentService) {
        this.documentService = documentService;
    }

    public Future<Document> get(UUID documentId) {
        // Each call starts a new fetch; results are not cached.
        return ThreadUtils.submit(() -> documentService.fetchDocument(documentId));
    }
}
