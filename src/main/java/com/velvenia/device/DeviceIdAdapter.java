/*
 * Moshi adapter that builds a DeviceId from a JSON string.
 */
package com.velvenia.device;

import com.squareup.moshi.FromJson;

public class DeviceIdAdapter {

    @FromJson
    DeviceId fromJson(String id) {
        return new DeviceId(id);
    }
}
