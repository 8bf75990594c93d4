/*
 * Handles the initiate command by starting a Microsoft sign-in and replying with whatever
 * initiateAuthentication returns as the event body.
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
 * Starts a Microsoft sign-in and answers with what the user must enter.
 */
@Singleton
public class InitiateMicrosoftAuthenticationHandler implements SingleEventHandler {

    private final MicrosoftAuthentication microsoftAuthentication;
    private final EventService eventService;

    @Inject
    public InitiateMicrosoftAuthenticationHandler(MicrosoftAuthentication microsoftAuthentication, EventService eventService) {
        this.microsoftAuthentication = microsoftAuthentication;
        this.eventService = eventService;
    }

    @Override
    public ConsumedEventName getSupportedEvent() {
        return ConsumedEventName.INITIATE_MICROSOFT_UNIVERSAL_PRINT_AUTHENTICATION;
    }

    @Override
    public void handle(Event event) {
        // initiateAuthentication is evaluated before publishing, so if it throws no INITIATED
        // event goes out; its result becomes the reply's payload unchanged.
        eventService.publishWithReference(ProducedEventName.MICROSOFT_UNIVERSAL_PRINT_AUTHENTICATION_INITIATED, event,
                microsoftAuthentication.initiateAuthentication());
    }
}
