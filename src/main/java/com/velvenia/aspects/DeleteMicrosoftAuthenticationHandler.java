/*
 * Handles the delete-authentication command by clearing the Microsoft sign-in and then publishing
 * a deleted event that references the request.
 */
package com.velvenia.aspects;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.microsoft.MicrosoftAuthentication;

/**
 * Forgets the Microsoft sign-in and confirms it.
 */
@Singleton
public class DeleteMicrosoftAuthenticationHandler implements SingleEventHandler {

    private final MicrosoftAuthentication microsoftAuthentication;
    private final EventService eventService;

    @Inject
    public DeleteMicrosoftAuthenticationHandler(MicrosoftAuthentication microsoftAuthentication, EventService eventService) {
        this.microsoftAuthentication = microsoftAuthentication;
        this.eventService = eventService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.DELETE_MICROSOFT_UNIVERSAL_PRINTER_AUTHENTICATION;
    }

    @Override
    public void handle(Event event) {
        // Deletion runs first, so the confirmation goes out only if deleteAuthentication returns
        // without throwing; a failure leaves the request unanswered here.
        microsoftAuthentication.deleteAuthentication();
        // publishWithReference ties the reply to the incoming event; it is published without a
        // body argument.
        eventService.publishWithReference(ProducedEventName.MICROSOFT_UNIVERSAL_PRINT_AUTHENTICATION_DELETED, event);
    }
}
