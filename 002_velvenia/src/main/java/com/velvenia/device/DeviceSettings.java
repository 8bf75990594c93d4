package com.velvenia.device;

import com.google.gson.JsonArray;
import com.velvenia.event.Event;
import com.velvenia.image.ImageRotation;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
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

import org.jspecify.annotations.Nullable;

@Data
public class DeviceSettings {
    /**
     * Custom adapters let Moshi build DeviceId, ImageRotation, scan FileFormat and URI fields from
     * their JSON values.
     */
    private static final Moshi MOSHI = new Moshi.Builder()
            .add(new DeviceIdAdapter())
            .add(new ImageRotationAdapter())
            .add(new ScanFileFormatAdapter())
            .add(new URIAdapter())
            .build();
    private static final JsonAdapter<DeviceSettings> JSON_ADAPTER = MOSHI.adapter(DeviceSettings.class);
    private static final JsonAdapter<List<DeviceSettings>> JSON_LIST_ADAPTER = MOSHI.adapter(Types.newParameterizedType(List.class, DeviceSettings.class));

    public static DeviceSettings fromEvent(Event deviceEvent) {
        try {
            // The event body is turned back into JSON text and parsed with Moshi. A parse
            // IOException is rethrown unchecked.
            return JSON_ADAPTER.fromJson(deviceEvent.getBody().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<DeviceSettings> fromListEvent(Event devicesEvent) {
        try {
            // Parses only the "devices" array of the event, giving one settings object per
            // element.
            return JSON_LIST_ADAPTER.fromJson(devicesEvent.get("devices", JsonArray.class).toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    DeviceId deviceId;
    /**
     * A missing scanner or scannerUri is treated by DevicesImpl as a device without a scanner.
     */
    @Nullable Scanner scanner;
    Printer printer;

    @Data
    public static class Printer {
        URI printerUri;
        Map<PaperFormat, Map<Color, Map<Duplex, String>>> envisionWareLptOnePrinterFamilies;
    }

    @Data
    public static class Scanner {
        URI scannerUri;
        Map<Source, SourceSettings> sources;

        public enum Source {
            flatbed,
            feeder
        }

        @Data
        public static class SourceSettings {
            /**
             * The private constructor lets these initialisers act as defaults when the JSON leaves
             * a field out.
             */
            Map<com.velvenia.scanner.PaperFormat, PaperFormatSettings> paperFormats = new HashMap<>();
            FileFormat fileFormat = FileFormat.JPEG;

            private SourceSettings() {}

            @Data
            public static class PaperFormatSettings {
                /**
                 * Defaults to no rotation and no extra turn for even duplex pages when the JSON
                 * omits them.
                 */
                ImageRotation clockwiseRotationDegrees = ImageRotation.ROTATE_0;
                boolean rotateEvenDuplexPages = false;

                private PaperFormatSettings() {}
            }
        }
    }
}
