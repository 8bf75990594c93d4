/*
 * Handles ABORT.DOCUMENT by asking the submit service to abort the document and logging what it
 * reports; no reply event is published.
 */
package com.velvenia.aspects;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.logging.Log;
import com.velvenia.print.submission.SubmitService;

import java.util.UUID;

/**
 * ABORT.DOCUMENT {documentId}: cancels the document's print job on its printer; the document then
 * ends ABORTED and its further parts are not printed.
 */
@Singleton
public class AbortDocumentHandler implements SingleEventHandler {
    private final SubmitService submitService;

    @Inject
    public AbortDocumentHandler(SubmitService submitService) {
        this.submitService = submitService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.ABORT_DOCUMENT;
    }

    @Override
    public void handle(Event event) {
        UUID documentId = event.get("documentId", UUID.class);
        try {
            // The returned flag is only logged, so the handler acts the same whether or not the
            // document was printing.
            boolean printing = submitService.abort(documentId);
            Log.info("abort_document", kv("documentId", documentId), kv("printing", printing));
        } catch (Exception e) {
            Log.error(e, "abort_document_failed", kv("documentId", documentId));
        }
    }
}
