package com.velvenia.event.socket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvenia.event.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts events to and from the socket.io payload {"meta": {...}, "body": {...}}.
 */
public class EventParser {

    public JSONObject encode(Event event) {
        try {
            return new JSONObject(event.toJson().toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads the first argument, a JSONObject or a JSON string. A missing body becomes empty.
     */
    public Event decode(Object[] args) {
        JsonObject json = JsonParser.parseString(args[0].toString()).getAsJsonObject();
        JsonElement body = json.get("body");
        return Event.builder()
                .setMeta(json.getAsJsonObject("meta"))
                .setBody(body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject())
                .build();
    }
}
