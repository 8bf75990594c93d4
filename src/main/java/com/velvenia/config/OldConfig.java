/*
 * Plain holder for old-config logical devices and an API key.
 */
package com.velvenia.config;

import com.velvenia.device.OldConfigLogicalDevice;

import java.util.List;

public class OldConfig {
    public List<OldConfigLogicalDevice> devices;
    public String apiKey;

    private OldConfig() {}
}
