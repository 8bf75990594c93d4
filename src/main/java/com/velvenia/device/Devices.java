package com.velvenia.device;

import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.scanner.Scanner;

import java.net.URI;
import java.util.Collection;
import java.util.Optional;

/**
 * The connector's physical devices, found by printer URI or by any of their device ids.
 */
public interface Devices {
    Collection<PhysicalDevice> getPhysicalDevices();

    Optional<PhysicalDevice> getDeviceByPrinterUri(URI printerUri);

    Optional<PhysicalDevice> getDeviceById(DeviceId id);

    boolean hasPrinterWithId(DeviceId id);

    Optional<Scanner> getScannerById(DeviceId id);
}
