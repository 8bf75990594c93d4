/*
 * Holds a device's printer and scanner settings as parsed from event JSON with Moshi, using custom
 * adapters for DeviceId, ImageRotation, scan file formats, MIME types and URIs. fromEvent parses a
 * whole event body as one DeviceSettings, and fromListEvent parses the event's devices array; both
 * wrap IOException in UncheckedIOException. Lombok @Data generates the accessors for each nested
 * type.
 */
package com.velvenia.device;

import com.google.gson.JsonArray;
import com.velvenia.event.Event;
import com.velvenia.image.ImageRotation;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.MimeType;
import com.velvenia.scanner.FileFormat;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jetbrains.annotations.Nullable;

@Data
public class DeviceSettings {

    /**
     * Built once per class and shared by both adapters below.
     */
    private static final Moshi MOSHI = new Moshi.Builder()
        .add(new DeviceIdAdapter())
        .add(new ImageRotationAdapter())
        .add(new ScanFileFormatAdapter())
        .add(new MimeTypeAdapter())
        .add(new URIAdapter())
        .build();
    private static final JsonAdapter<DeviceSettings> JSON_ADAPTER = MOSHI.adapter(DeviceSettings.class);
    private static final JsonAdapter<List<DeviceSettings>> JSON_LIST_ADAPTER = MOSHI.adapter(
        Types.newParameterizedType(List.class, DeviceSettings.class)
    );

    DeviceId deviceId;
    /**
     * May be null for a device without a scanner.
     */
    @Nullable Scanner scanner;
    Printer printer;

    public static DeviceSettings fromEvent(Event deviceEvent) {
        try {
            return JSON_ADAPTER.fromJson(deviceEvent.getBody().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<DeviceSettings> fromListEvent(Event devicesEvent) {
        try {
            // Takes only the devices field, serialises it back to a string and parses that as a
            // list.
            return JSON_LIST_ADAPTER.fromJson(devicesEvent.get("devices", JsonArray.class).toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Data
    public static class Printer {
        URI printerUri;
        Defaults defaults;
        Map<PaperFormat, Map<Color, Map<Duplex, String>>> envisionWareLptOnePrinterFamilies;

        @Data
        public static class Defaults {
            /**
             * Kept when the JSON has defaults but omits mimeType.
             */
            MimeType mimeType = MimeType.PDF;
            MimeType ippDocumentFormatOverride;
        }
    }

    @Data
    public static class Scanner {
        URI scannerUri;
        Map<Source, SourceSettings> sources;

        /**
         * Moshi matches enum constants by name, so source keys in the JSON must be exactly flatbed
         * or feeder.
         */
        public enum Source {
            flatbed,
            feeder
        }

        @Data
        public static class SourceSettings {

            Map<com.velvenia.scanner.PaperFormat, PaperFormatSettings> paperFormats = new HashMap<>();
            /**
             * JPEG applies when the JSON gives no fileFormat.
             */
            FileFormat fileFormat   = FileFormat.JPEG;

            /**
             * Moshi's reflective adapter can use this private constructor, so the field
             * initialisers above apply to parsed objects.
             */
            private SourceSettings() {}

            @Data
            public static class PaperFormatSettings {
                /**
                 * No rotation and no even-page rotation unless the JSON sets them.
                 */
                ImageRotation clockwiseRotationDegrees = ImageRotation.ROTATE_0;
                boolean rotateEvenDuplexPages = false;

                private PaperFormatSettings() {}
            }
        }
    }
}
