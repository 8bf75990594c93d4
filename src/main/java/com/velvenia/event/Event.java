/*
 * Wraps two Gson objects: meta holds routing data (name, correlation id, expected responses,
 * reply-to, credentials, expiry) and body holds the payload. Instances come only from the nested
 * Builder, whose constructor stamps a 30-second time to live from ServerTime and a random UUID
 * correlation id before any setter runs. Body values are read by path through Json.get, and meta
 * values by fixed key. setReference copies a request's routing fields into a reply, and isResponse
 * pairs events by correlation id.
 */
package com.velvenia.event;

import com.google.gson.JsonObject;
import com.velvenia.json.Json;
import com.velvenia.utils.json.JsonUtils;

import java.lang.reflect.Type;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class Event {
  private final JsonObject meta;
  private final JsonObject body;

  private Event(JsonObject meta, JsonObject body) {
    this.meta = meta;
    this.body = body;
  }

  public static Event.Builder builder() {
    return new Event.Builder();
  }

  /**
   * True when the given event carries the same correlation id as this one, which is how a reply is
   * matched to its request.
   */
  public boolean isResponse(Event event) {
    return event.getCorrelationId().equals(getCorrelationId());
  }

  /**
   * Checks the other event's name against this event's expectedResponses list from meta.
   */
  public boolean isExpectedResponse(Event event) {
    return getExpectedResponses()
        .contains(event.getName());
  }

  public <T> T get(String path, Class<T> clazz) {
    return Json.get(body, path, clazz);
  }

  public <T> T get(String path, Type type) {
    return Json.get(body, path, type);
  }

  public <T> T get(String path, T defaultValue) {
    return Json.get(body, path, defaultValue);
  }

  public <T> Optional<T> getOptional(String path, Class<T> clazz) {
    return Json.getOptional(body, path, clazz);
  }

  public <T> Optional<T> getOptional(String path, Type type) {
    return Json.getOptional(body, path, type);
  }

  public JsonObject getBody() {
    return body;
  }

  public String getName() {
    return Json.get(meta, "name", String.class);
  }

  public JsonObject toJson() {
    var event = new JsonObject();
    event.add("meta", meta);
    event.add("body", body);
    return event;
  }

  /**
   * Reads the stored name list, passing an empty array as the default value for Json.get.
   */
  private List<String> getExpectedResponses() {
    return Arrays.asList(Json.get(meta, "expectedResponses", new String[0]));
  }

  public String getCorrelationId() {
    return Json.get(meta, "correlationId", String.class);
  }

  public JsonObject getCredentials() {
    return Json.get(meta, "credentials", JsonObject.class);
  }

  public String getReplyTo() {
    return Json.get(meta, "replyTo", String.class);
  }

  /**
   * Reads the millisecond ttl written by setTimeToLive; for example, 30 seconds is stored as 30000
   * and comes back as a 30-second Duration.
   */
  public Duration getTimeToLive() {
    long value = Json.get(meta, "ttl", Long.class);
    return Duration.ofMillis(value);
  }

  @Override
  public String toString() {
    // Only the name is shown from meta; correlation id, expiry and credentials are left out.
    return String.format("Event{name=%s, body=%s}", getName(), body);
  }

  public static final class Builder {
    private JsonObject meta;
    private JsonObject body;

    /**
     * Every event starts with an expiry 30 seconds after ServerTime.now and a fresh random
     * correlation id; later setters overwrite these keys.
     */
    Builder() {
      meta = new JsonObject();
      body = new JsonObject();

      this.setTimeToLive(30, TimeUnit.SECONDS);
      this.setCorrelationId(UUID.randomUUID().toString());
    }

    public Event.Builder setBody(JsonObject body) {
      this.body = body;
      return this;
    }

    /**
     * Replaces the whole meta object, dropping the constructor's expiry, ttl and correlation id,
     * so call it before the other setters whose keys should survive.
     */
    public Event.Builder setMeta(JsonObject meta) {
      this.meta = meta;
      return this;
    }

    public Event.Builder setName(ProducedEventName name) {
      meta.addProperty("name", name.eventName());
      return this;
    }

    /**
     * Copies the other event's absolute expirationTime so both expire at the same instant; ttl
     * keeps its own earlier value.
     */
    public Event.Builder setExpiration(Event event) {
      meta.addProperty("expirationTime", event.meta.get("expirationTime").getAsLong());
      return this;
    }

    /**
     * For example, with now at 1000 ms and 30 seconds, expirationTime becomes 31000 and ttl
     * becomes 30000.
     */
    public Event.Builder setTimeToLive(long timeToLive, TimeUnit unit) {
      var now = ServerTime.now().toEpochMilli();
      long timeToLiveMs = unit.toMillis(timeToLive);
      meta.addProperty("expirationTime", now + timeToLiveMs);
      meta.addProperty("ttl", timeToLiveMs);
      return this;
    }

    /**
     * Writes an expirationTime of 0 and leaves ttl as it was.
     */
    public Event.Builder setNoExpiration() {
      meta.addProperty("expirationTime", 0);
      return this;
    }

    public Event.Builder setCorrelationId(String correlationId) {
      meta.addProperty("correlationId", correlationId);
      return this;
    }

    /**
     * Stores the enum values as their eventName strings, which isExpectedResponse later compares
     * against event names.
     */
    public Event.Builder setExpectedResponses(ConsumedEventName... responses) {
      return setExpectedResponses(Arrays.stream(responses)
          .map(ConsumedEventName::eventName)
          .collect(Collectors.toList()));
    }

    private Event.Builder setExpectedResponses(List<String> responses) {
      meta.add("expectedResponses", JsonUtils.toGsonTree(responses));
      return this;
    }

    /**
     * Turns this event into a reply: it inherits expected responses, correlation id, reply-to and
     * credentials, and the inherited correlation id overwrites the random one.
     */
    public Event.Builder setReference(Event referenceEvent) {
      this.setExpectedResponses(referenceEvent.getExpectedResponses());
      meta.addProperty("correlationId", referenceEvent.getCorrelationId());
      meta.addProperty("replyTo", referenceEvent.getReplyTo());
      meta.add("credentials", referenceEvent.getCredentials());

      return this;
    }

    /**
     * The event keeps the builder's own meta and body objects, so further setter calls on this
     * builder also change the built event.
     */
    public Event build() {
      return new Event(meta, body);
    }
  }
}
