package com.velvenia.event.exception;

import com.velvenia.event.Event;

/**
 * A request got a response on its correlation id whose name it did not expect.
 */
public class UnexpectedResponseException extends RuntimeException {
    private final Event responseEvent;

    public UnexpectedResponseException(Event responseEvent) {
        super("Unexpected response: " + responseEvent.getName());
        this.responseEvent = responseEvent;
    }

    public Event getResponseEvent() {
        return responseEvent;
    }
}
