/*
 * Holds a device id and printer URI in public fields.
 */
package com.velvenia.device;

import java.net.URI;

public class OldConfigLogicalDevice {
    public DeviceId deviceId;
    public URI printerUri;

    OldConfigLogicalDevice() {
    }
}
