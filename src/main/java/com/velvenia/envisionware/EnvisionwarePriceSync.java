/*
 * Periodically publishes per-page print prices and per-document unit limits for Envisionware
 * printers as device config updates. startUp schedules synchronizePrices. Each run walks the
 * registry's physical devices and handles each device ID in an Envisionware device's printer
 * family map separately. getDeviceUpdate flattens the paper-format, color and duplex nesting into
 * one JSON object with dotted keys. It uses getPrice to reduce the duplex variants to one price
 * and logPriceMismatch to warn about pricing it cannot express.
 */
package com.velvenia.envisionware;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;
import static com.velvenia.utils.json.JsonKeyValuePair.toJsonObject;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.physical.EnvisionwarePhysicalDevice;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.envisionwarejqe.PriceUnit;
import com.velvenia.event.ProducedEventName;
import com.velvenia.event.service.EventService;
import com.velvenia.logging.Log;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.VelveniaMediaSize;
import com.velvenia.print.envisionwarejqe.EnvisionwareJqePrinter;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.utils.ScheduleUtils;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Singleton
public class EnvisionwarePriceSync extends AbstractIdleService {

  /**
   * getDeviceUpdate writes one capability key for each entry here, so adding a unit adds a key to
   * every update.
   */
  private static final Map<PriceUnit, String> MAX_UNIT_NAMES = Map.of(
      PriceUnit.Page, "maxPagesPerDocument",
      PriceUnit.Sheet, "maxSheetsPerDocument"
  );
  private final DeviceRegistry deviceRegistry;
  private final EventService eventService;
  private ScheduledFuture<?> scheduledFuture;

  @Inject
  public EnvisionwarePriceSync(DeviceRegistry deviceRegistry, EventService eventService) {
    this.deviceRegistry = deviceRegistry;
    this.eventService = eventService;
  }

  @Override
  protected void startUp() throws Exception {
    // The returned future is the only handle shutDown has for stopping the scheduled sync.
    scheduledFuture = ScheduleUtils.scheduleWithFixedDelay(0, 1, TimeUnit.HOURS, this::synchronizePrices);
  }

  @Override
  protected void shutDown() throws Exception {
    scheduledFuture.cancel(true);
  }

  private void synchronizePrices() {
    deviceRegistry.getDevices().getPhysicalDevices().forEach(this::synchronizePrices);
  }

  /**
   * Only EnvisionwarePhysicalDevice instances carry a printer family map; any other device is
   * skipped without logging.
   */
  private void synchronizePrices(PhysicalDevice device) {
    if (! (device instanceof EnvisionwarePhysicalDevice)) {
      return;
    }
    EnvisionwarePhysicalDevice ewDevice = (EnvisionwarePhysicalDevice) device;
    PrinterFamilyMap<EnvisionwareJqePrinter> map = ewDevice.getPrinterFamilyMap();
    for (var deviceIdEntry : map.map().entrySet()) {
      synchronizePrices(deviceIdEntry.getKey(), deviceIdEntry.getValue());
    }

  }

  private void synchronizePrices(DeviceId deviceId,
      Map<PaperFormat, Map<Color, Map<Duplex, EnvisionwareJqePrinter>>> paperFormatMap) {
    // Any exception is logged with the device ID and swallowed, so one failing ID does not stop
    // the loop over the others or the scheduled run.
    try {
      JsonObject update = getDeviceUpdate(deviceId, paperFormatMap);
      if (!update.isEmpty()) {
        update.addProperty("deviceId", deviceId.toString());
        eventService.publish(ProducedEventName.UPDATE_DEVICE_CONFIG, update);
        Log.info("envisionware_prices_updated", kv("deviceId", deviceId));
      }
    } catch (Exception e) {
      Log.error(e, "envisionware_price_sync_failed", kv("deviceId", deviceId));
    }
  }

  private JsonObject getDeviceUpdate(DeviceId deviceId,
      Map<PaperFormat, Map<Color, Map<Duplex, EnvisionwareJqePrinter>>> paperFormatMap) {

    // Holds, per price unit, the smallest nonzero maximum across all printers of this ID; limits
    // of 50 and 20 pages leave 20, and a zero maximum is not treated as a limit.
    HashMap<PriceUnit, Integer> unitLimits = new HashMap<>();
    JsonObject update = new JsonObject();
    for (var paperFormatEntry : paperFormatMap.entrySet()) {

      PaperFormat paperFormat = paperFormatEntry.getKey();

      VelveniaMediaSize velveniaMediaSize = paperFormat.toVelveniaMediaSize();

      for (var colorEntry : paperFormatEntry.getValue().entrySet()) {
        Color color = colorEntry.getKey();

        HashMap<Duplex, Integer> priceMap = new HashMap<>();

        for (var duplexEntry : colorEntry.getValue().entrySet()) {
          Duplex duplex = duplexEntry.getKey();
          EnvisionwareJqePrinter printer = duplexEntry.getValue();

          var priceInfo = printer.getPrinterFamilyPriceInfo();
          // Free units and per-sheet pricing only produce warnings; the price is still recorded
          // below as a per-page price.
          if (priceInfo.getFreeUnits() != 0) {
            logPriceMismatch("free_units", deviceId, paperFormat, color,
                kv("duplex", duplex.toString()),
                kv("freeUnits", priceInfo.getFreeUnits()));
          }
          if (priceInfo.getUnit() == PriceUnit.Sheet) {
            logPriceMismatch("price_per_sheet", deviceId, paperFormat, color,
                kv("duplex", duplex.toString()));
          }

          priceMap.put(duplex, priceInfo.getPricePerUnit());
          int maxUnits = priceInfo.getMaximumUnits();
          if (maxUnits != 0) {
            unitLimits.merge(priceInfo.getUnit(), maxUnits, Math::min);
          }
        }

        // The key puts height before width in microns, e.g. 297000 high by 210000 wide gives
        // printer.prices.297000x210000.<color>.pricePerPage.
        Optional<Integer> price = getPrice(priceMap, deviceId, paperFormat, color);
        price.ifPresent(p ->
            update.addProperty(String.format("printer.prices.%dx%d.%s.pricePerPage", velveniaMediaSize.heightMicrons(), velveniaMediaSize.widthMicrons(), color), p));
      }
    }

    // Gson stores a null Number as JSON null, so a unit with no nonzero limit still gets its key,
    // set to null.
    MAX_UNIT_NAMES.forEach((unit, name) -> update.addProperty("printer.capabilities.%s".formatted(name), unitLimits.get(unit)));

    return update;
  }


  /**
   * If every duplex variant has the same price, that price is returned, or empty when there are
   * none. If prices differ, e.g. DUPLEX_NONE 10 and DUPLEX_LONG_EDGE 15, it warns with all prices
   * and returns 10. It falls back to the DUPLEX_LONG_EDGE price only when DUPLEX_NONE has no
   * entry.
   */
  private Optional<Integer> getPrice(Map<Duplex, Integer> priceMap, DeviceId deviceId,
      PaperFormat paperFormat, Color color) {

    HashSet<Integer> priceValues = new HashSet<>(priceMap.values());
    if (priceValues.size() <= 1) {
      return priceValues.stream().findFirst();
    } else {
      logPriceMismatch("different_duplex_pricing", deviceId, paperFormat, color,
          kv("prices", toJsonObject(priceMap.entrySet().stream().map(entry -> kv(entry.getKey().toString(), entry.getValue())).collect(Collectors.toList()))));
      return Optional.ofNullable(priceMap.get(Duplex.DUPLEX_NONE))
          .or(() -> Optional.of(priceMap.get(Duplex.DUPLEX_LONG_EDGE)));
    }
  }

  /**
   * The warning's fields are the caller's extra pairs, followed by the reason, device ID, paper
   * format and color.
   */
  private void logPriceMismatch(String reason, DeviceId deviceId,
      PaperFormat paperFormat, Color color, JsonKeyValuePair... kvs) {
    Stream<JsonKeyValuePair> allKvs = Stream.concat(Arrays.stream(kvs), Stream.of(
        kv("reason", reason),
        kv("deviceId", deviceId),
        kv("paperFormat", paperFormat.toString()),
        kv("color", color.toString())
    ));
    Log.warn("envisionware_pricing_mismatch", toJsonObject(allKvs.toList()));
  }
}
