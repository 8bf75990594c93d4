package com.velvenia.event;

/**
 * An event name as it travels in meta.name, e.g. "SUBMIT.DOCUMENTS".
 */
public interface EventName {
    String eventName();
}
