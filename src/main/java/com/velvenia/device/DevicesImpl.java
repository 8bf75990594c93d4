/*
 * Builds a fixed index of physical devices once, in the constructor, from per-device settings.
 * Settings are grouped by printer URI, and each group becomes one PhysicalDevice. A group whose
 * URI scheme is "envisionware-jqe" becomes an Envisionware device; any other group becomes a
 * simple printer with an optional scanner. A second map then indexes each device under every
 * DeviceId it carries. All lookup methods only read these two maps, which are not changed after
 * construction.
 */
package com.velvenia.device;

import com.velvenia.device.physical.EnvisionwarePhysicalDevice;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.device.physical.SimplePhysicalDevice;
import com.velvenia.envisionware.PrinterFamilyMap;
import com.velvenia.logging.Log;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.PrinterFactory;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.Printer;
import com.velvenia.scanner.Scanner;
import com.velvenia.scanner.ScannerFactory;
import com.velvenia.utils.json.JsonKeyValuePair;
import com.velvenia.utils.json.JsonUtils;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Assumes that the DeviceId's won't change and doesn't handle changes to them.
 */
public class DevicesImpl implements Devices {
    /**
     * Shared by every instance, so each printer, whether Envisionware or simple, is created
     * through the same factory.
     */
    private static final PrinterFactory PRINTER_FACTORY = new PrinterFactory();

    /**
     * Unmodifiable, and holds at most one device per printer URI, because the keys come straight
     * from the grouping.
     */
    private final Map<URI, PhysicalDevice> printerUriMap;
    /**
     * If one DeviceId sits in groups for two different URIs, the device visited last overwrites
     * the earlier entry.
     */
    private final Map<DeviceId, PhysicalDevice> idMap;

    public DevicesImpl(DeviceRegistry deviceRegistry, List<DeviceSettings> deviceSettings) {
        this.printerUriMap = constructPrinterUriMap(deviceRegistry, deviceSettings);
        // Must run after the URI map is built, since it is derived entirely from that map.
        this.idMap = constructIdMap(printerUriMap);
    }

    private static Map<DeviceId, PhysicalDevice> constructIdMap(Map<URI, PhysicalDevice> printerUriMap) {
        Map<DeviceId, PhysicalDevice> idMap = new HashMap<>();
        for (Map.Entry<URI, PhysicalDevice> entry : printerUriMap.entrySet()) {
            PhysicalDevice physicalDevice = entry.getValue();
            for (DeviceId deviceId : physicalDevice.getDeviceIds()) {
                idMap.put(deviceId, physicalDevice);
            }
        }
        return idMap;
    }

    /**
     * Settings without a printer URI are logged and left out, so their device ids appear in
     * neither map.
     */
    private static Map<URI, PhysicalDevice> constructPrinterUriMap(DeviceRegistry deviceRegistry, List<DeviceSettings> deviceSettings) {
        Map<URI, List<DeviceSettings>> devicesByPrinterUri = deviceSettings.stream()
                .filter(device -> {
                    boolean hasPrinterUri = device.printer.printerUri != null;
                    if (!hasPrinterUri) {
                        Log.error("device_without_printer_uri", JsonKeyValuePair.kv("deviceId", device.deviceId));
                    }
                    return hasPrinterUri;
                })
                .collect(Collectors.groupingBy(device -> device.printer.printerUri));
        // A group that yields an empty Optional (an Envisionware group with no family maps) is
        // dropped, leaving its URI unmapped.
        return devicesByPrinterUri.entrySet().stream()
                .flatMap(entry -> fromDeviceSettings(deviceRegistry, entry.getKey(), entry.getValue())
                        .map(d -> new ImmutablePair<>(entry.getKey(), d))
                        .stream()
                )
                .collect(Collectors.toUnmodifiableMap(ImmutablePair::getLeft, ImmutablePair::getRight));
    }

    /**
     * The device ids are collected into a set, so duplicate ids within one group collapse to a
     * single entry.
     */
    private static Optional<PhysicalDevice> fromDeviceSettings(DeviceRegistry deviceRegistry, URI printerUri, List<DeviceSettings> deviceSettings) {
        Set<DeviceId> deviceIds = deviceSettings.stream().map(device -> device.deviceId).collect(Collectors.toSet());
        // The scheme comparison is exact and case-sensitive.
        if (printerUri.getScheme().equals("envisionware-jqe")) {
            HashMap<DeviceId, Map<PaperFormat, Map<Color, Map<Duplex, String>>>> printerFamilyMaps = new HashMap<>();
            for (DeviceSettings settings : deviceSettings) {
                // Settings with null families are skipped here, but their ids still stay in
                // deviceIds for the device built below.
                Map<PaperFormat, Map<Color, Map<Duplex, String>>> printerFamilies = settings.printer.envisionWareLptOnePrinterFamilies;
                if (printerFamilies != null)
                    printerFamilyMaps.put(settings.deviceId, printerFamilies);
            }

            if (printerFamilyMaps.isEmpty()) {
                Log.warn("device_without_envisionware_printer_families", JsonKeyValuePair.kvDeviceIds("deviceIds", deviceIds));
                return Optional.empty();
            }

            return Optional.of(new EnvisionwarePhysicalDevice(PRINTER_FACTORY, deviceIds, printerUri, new PrinterFamilyMap<>(printerFamilyMaps)));
        } else {
            // Scanners are never attached in the Envisionware branch, only on this path.
            Optional<URI> scannerUri = getScannerUri(printerUri, deviceSettings);
            Optional<Scanner> scanner = scannerUri.map(ScannerFactory::create);
            Printer printer = PRINTER_FACTORY.create(printerUri);

            return Optional.of(new SimplePhysicalDevice(deviceIds, printerUri, printer, scanner));
        }
    }

    /**
     * Collects the distinct non-null scanner URIs of the group. With none, the result is empty.
     * With settings naming scanners A, A and B, the set is {A, B}: its size is 2, so an error is
     * logged and either A or B is returned.
     */
    private static Optional<URI> getScannerUri(URI printerUri, List<DeviceSettings> deviceSettings) {
        Set<URI> scannerUris = deviceSettings.stream()
                .flatMap(device -> Optional.ofNullable(device.scanner).flatMap(s -> Optional.ofNullable(s.scannerUri)).stream())
                .collect(Collectors.toSet());
        Optional<URI> optionalScannerUri = scannerUris.stream().findAny();

        return optionalScannerUri.map(scannerUri -> {
            if (scannerUris.size() >= 2) {
                Log.error("differing_scanner_uris_for_physical_device", JsonKeyValuePair.kv("deviceSettings", JsonUtils.toGsonTree(deviceSettings.toString())), JsonKeyValuePair.kv("printerUri", printerUri), JsonKeyValuePair.kvURIs("scannerUris", scannerUris));
            }

            return scannerUri;
        });
    }

    @Override
    public Collection<PhysicalDevice> getPhysicalDevices() {
        // Returns a view of the unmodifiable map's values, so callers cannot add or remove devices
        // through it.
        return printerUriMap.values();
    }

    /**
     * Look up a {@link PhysicalDevice} by the {@code printerUri} that it's using.
     */
    @Override
    public Optional<PhysicalDevice> getDeviceByPrinterUri(URI printerUri) {
        return Optional.ofNullable(printerUriMap.get(printerUri));
    }

    @Override
    public Optional<PhysicalDevice> getDeviceById(DeviceId id) {
        // An id that was never indexed, or whose settings were dropped, gives an empty result.
        return Optional.ofNullable(idMap.get(id));
    }

    @Override
    public boolean hasPrinterWithId(DeviceId id) {
        return this.getDeviceById(id).isPresent();
    }

    @Override
    public Optional<Scanner> getScannerById(DeviceId id) {
        // Empty both when no device has the id and when the device has no scanner.
        return getDeviceById(id).flatMap(PhysicalDevice::getScanner);
    }
}
