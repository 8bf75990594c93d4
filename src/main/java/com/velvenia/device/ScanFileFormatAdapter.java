package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonDataException;
import com.velvenia.scanner.FileFormat;

import java.util.Arrays;

/**
 * Moshi adapter: a scan file format arrives in JSON as its name in any case, e.g. "jpeg".
 */
public class ScanFileFormatAdapter {

    @FromJson
    FileFormat fromJson(String name) {
        return Arrays.stream(FileFormat.values())
                .filter(format -> format.name().equalsIgnoreCase(name))
                .findAny()
                .orElseThrow(() -> new JsonDataException("Unknown scan file format: " + name));
    }
}
