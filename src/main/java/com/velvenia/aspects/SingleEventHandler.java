package com.velvenia.aspects;

import com.velvenia.event.ConsumedEventName;
import com.velvenia.event.Event;

/**
 * Handles every incoming command event of one name.
 */
public interface SingleEventHandler {
    ConsumedEventName getSupportedEvent();

    void handle(Event event);
}
