/*
 * Turns a PrinterUpdate into one status event per device it covers and publishes each through
 * EventService. Before publishing, it reads device metadata in a single batch to decide whether
 * each event carries the list of available paper formats.
 */
package com.velvenia.event.service;

import com.google.gson.JsonArray;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.event.Event;
import com.velvenia.event.ProducedEventName;
import com.velvenia.json.Json;
import com.velvenia.print.StateReason;
import com.velvenia.print.tracking.PrinterUpdate;
import com.velvenia.registry.DeviceMetadataRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

@Singleton
public class DeviceService {
  private final EventService eventService;
  private final DeviceMetadataRegistry deviceMetadataRegistry;

  @Inject
  public DeviceService(EventService eventService, DeviceMetadataRegistry deviceMetadataRegistry) {
    this.eventService = eventService;
    this.deviceMetadataRegistry = deviceMetadataRegistry;
  }

  public void publishState(PrinterUpdate update) {
    // One batch lookup covers every device; a device with no entry in the map is treated as not
    // supporting paper formats.
    Map<DeviceId, DeviceMetadataRegistry.DeviceMetadata> deviceMetadataMap = deviceMetadataRegistry.getDeviceMetadata(update.deviceIds());
    for (var deviceId : update.deviceIds()) {
      boolean supportsPaperFormats = Optional.ofNullable(deviceMetadataMap.get(deviceId))
          .map(DeviceMetadataRegistry.DeviceMetadata::supportsAvailablePaperFormats)
          .orElse(false);
      eventService.publish(buildUpdateDeviceEvent(deviceId, update, supportsPaperFormats));
    }

    // Mark the devices as supporting available paper formats.
    if (!update.paperFormats().isEmpty()) {
      // Runs after all events are published, so a device first flagged here gets its formats only
      // from the next update onward.
      update.deviceIds()
          .forEach(deviceId -> deviceMetadataRegistry
              .updateDeviceMetadata(deviceId, update.printerUri(), true));
    }
  }

  private Event buildUpdateDeviceEvent(DeviceId deviceId, PrinterUpdate update, boolean supportsAvailablePaperFormats) {
    // Stays null for devices not flagged as supporting paper formats and is passed as the
    // paperFormatsAvailable value in that case.
    JsonArray availablePaperFormats = null;
    if (supportsAvailablePaperFormats) {
      availablePaperFormats = Json
          .fromObjectCollection(
              update.paperFormats()
              .stream()
              .map(Enum::name)
              .toList());
    }
    // Body shape is {deviceId, printer: {status, stateReasons, paperFormatsAvailable}}, with
    // status and formats given as enum names.
    return Event
          .builder()
          .setName(ProducedEventName.UPDATE_DEVICE_STATUS)
          .setBody(Json.builder()
              .append("deviceId", deviceId.toString())
              .append("printer", Json.builder()
                  .append("status", update.state().name())
                  .append("stateReasons", toJson(update.reasons()))
                  .append("paperFormatsAvailable", availablePaperFormats)
                  .build())
              .build())
          .build();
  }

  /**
   * Builds one {reason, severity} object per state reason from their enum names; an empty
   * collection gives an empty array.
   */
  private JsonArray toJson(Collection<StateReason> stateReasons) {
    var reasons = new JsonArray();
    stateReasons
        .forEach(reason -> reasons.add(Json.builder()
            .append("reason", reason.reason.name())
            .append("severity", reason.severity.name())
            .build()));

    return reasons;
  }
}
