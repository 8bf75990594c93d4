/*
 * Exchanges document events through EventService. fetchDocument and state changes block the
 * calling thread until their reply arrives. Submission results are published without waiting and
 * reuse the triggering event's routing data through publishWithReference.
 */
package com.velvenia.event.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.json.Json;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentState;
import com.velvenia.print.DocumentStateReason;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.util.List;
import java.util.UUID;

@Singleton
public class DocumentService {
  private final EventService eventService;

  @Inject
  public DocumentService(EventService eventService) {
    this.eventService = eventService;
  }

  /**
   * Sends GET_DOCUMENT with the id, blocks until a DOCUMENT reply, and builds the Document from
   * that reply's body; a failed Single surfaces as an exception from blockingGet.
   */
  public Document fetchDocument(UUID documentId) {
    return eventService.publishForResponse(
        ProducedEventName.GET_DOCUMENT,
        ConsumedEventName.DOCUMENT,
        JsonKeyValuePair.kv("documentId", documentId))
        .map(this::buildDocument)
        .blockingGet();
  }

  /**
   * Passes a null reason, so the published body has no stateReason key.
   */
  public void publishStateChange(Event referenceEvent, UUID documentId, DocumentState status) {
    publishStateChangeWithReason(referenceEvent, documentId, status, null);
  }

  public void publishStateChangeWithReason(Event referenceEvent, UUID documentId, DocumentState state, DocumentStateReason stateReason) {
    var body = Json.builder()
        .append("documentId", documentId)
        .append("state", state.name());
    if (stateReason != null) {
      body.append("stateReason", stateReason.toString());
    }

    // Blocks until DOCUMENT_STATE_CHANGED arrives; the reply itself is discarded, and only a
    // failure reaches the caller.
    eventService.publishForResponse(
        ProducedEventName.CHANGE_DOCUMENT_STATE,
        ConsumedEventName.DOCUMENT_STATE_CHANGED,
        body.build()).blockingGet();
  }

  public void publishDocumentsSubmitted(Event referenceEvent, List<UUID> documentIds) {
    eventService.publishWithReference(
        ProducedEventName.DOCUMENTS_SUBMITTED,
        referenceEvent,
        JsonKeyValuePair.kvUUIDs("documentIds", documentIds));
  }

  /**
   * Reports the failure as OPERATION_UNSUCCESSFUL linked to the reference event, carrying the
   * affected ids and the reason text.
   */
  public void publishSubmitDocumentsFailed(Event referenceEvent, List<UUID> documentIds, String reason) {
    eventService.publishWithReference(
        ProducedEventName.OPERATION_UNSUCCESSFUL,
        referenceEvent,
        JsonKeyValuePair.kvUUIDs("documentIds", documentIds),
        JsonKeyValuePair.kv("reason", reason));
  }

  private Document buildDocument(Event event) {
    return Document.fromEventBody(event.getBody());
  }
}
