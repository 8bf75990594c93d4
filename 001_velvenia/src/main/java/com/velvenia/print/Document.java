package com.velvenia.print;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvenia.device.DeviceId;
import com.velvenia.json.Json;
import com.velvenia.print.exception.DocumentParseException;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.Margins;
import com.velvenia.print.models.Scaling;

import java.net.URL;
import java.time.Instant;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.Nullable;

public record Document (
    UUID documentId,
    @Nullable UUID scanId,
    @Nullable UUID lockId,
    String title,
    @Nullable URL url,
    @Nullable UUID pdfFileId,
    Color color,
    Margins margins,
    Duplex duplex,
    int numberOfCopies,
    PaperFormat paperFormat,
    Pages pages,
    DeviceId deviceId,
    Instant createdAt,
    Scaling scaling,
    @Nullable String originalTitleSensitiveDataId
) {

    /**
     * Any failure, including a missing member or a bad UUID or URL, is rethrown as
     * DocumentParseException.
     */
    public static Document fromEventBody(JsonObject body) {
        // Declared outside the try so the error message can include it; it reads "null" if parsing
        // failed before the id.
        UUID documentId = null;
        try {
            documentId = getUUID(body, "documentId");

            UUID scanId = null;
            UUID lockId = null;

            // When scanId is present, lockId is required too; isScan() needs both.
            if (body.has("scanId")) {
                scanId = getUUID(body, "scanId");
                lockId = getUUID(body, "lockId");
            }

            var deviceId = new DeviceId(getString(body, "deviceId"));

            URL url = null;
            UUID pdfFileId = null;
            // url wins when both are present; when neither is, both stay null.
            if (body.has("url")) {
                url = new URL(getString(body, "url"));
            } else if (body.has("pdfFileId")) {
                pdfFileId = getUUID(body, "pdfFileId");
            }

            var title = getString(body, "title");
            // createdAt is in epoch milliseconds.
            var createdAt = Instant.ofEpochMilli(body.get("createdAt").getAsLong());

            JsonObject printTicket = body.getAsJsonObject("ticket").getAsJsonObject("print");

            var colorType = Json.get(printTicket, "color.type",  Integer.class);
            // Only type 0 means colour; every other value prints monochrome.
            var color = colorType == 0 ? Color.STANDARD_COLOR : Color.STANDARD_MONOCHROME;
            var margins = margins(printTicket);
            var duplex = duplex(printTicket);
            var numberOfCopies = Json.get(printTicket, "copies.copies",  Integer.class);
            var paperFormat = paperFormat(printTicket);
            var pages = pages(printTicket);
            var scaling = scaling(printTicket);

            String originalTitleSensitiveDataId = null;
            if (body.has("originalTitleSensitiveDataId")) {
                originalTitleSensitiveDataId = getString(body, "originalTitleSensitiveDataId");
            }

            return new Document(
                    documentId,
                    scanId,
                    lockId,
                    title,
                    url,
                    pdfFileId,
                    color,
                    margins,
                    duplex,
                    numberOfCopies,
                    paperFormat,
                    pages,
                    deviceId,
                    createdAt,
                    scaling,
                    originalTitleSensitiveDataId);
        } catch (Exception e) {
            throw new DocumentParseException("Failed to parse event body for document " + documentId, e);
        }
    }

    private static String getString(JsonObject object, String memberName) {
        return object.get(memberName).getAsString();
    }

    private static UUID getUUID(JsonObject object, String memberName) {
        return UUID.fromString(getString(object, memberName));
    }

    private static Margins margins(JsonObject printTicket) {
        // An absent margin type defaults to 1 (standard); only 0 is borderless.
        var marginType = Json.get(printTicket, "margins.type", 1);
        return marginType == 0 ? Margins.BORDERLESS : Margins.STANDARD;
    }

    private static PaperFormat paperFormat(JsonObject printTicket) {
        var mediaSize = printTicket.getAsJsonObject("media_size");
        // Sizes are in micrometres, e.g. A4 is 210000 x 297000.
        var velveniaMediaSize = new VelveniaMediaSize(mediaSize.get("width_microns").getAsInt(),
                                                    mediaSize.get("height_microns").getAsInt());
        return PaperFormat.fromVelveniaMediaSize(velveniaMediaSize);
    }

    private static Pages pages(JsonObject printTicket) {
        // One PageRange per interval, in array order; start and end are required in each.
        var pageRanges = StreamSupport.stream(printTicket.getAsJsonObject("page_range")
                        .getAsJsonArray("interval").spliterator(), false)
                .map(Document::pageRange)
                .collect(Collectors.toList());
        return new Pages(pageRanges);
    }

    private static PageRange pageRange(JsonElement jsonElement) {
        var jsonObject = jsonElement.getAsJsonObject();
        return new PageRange(jsonObject.get("start").getAsInt(), jsonObject.get("end").getAsInt());
    }

    private static Scaling scaling(JsonObject printTicket) {
        // An absent scaling type defaults to "fill".
        var scalingType = Json.get(printTicket,"print_scaling.type", "fill");
        return Scaling.fromString(scalingType);
    }

    private static Duplex duplex(JsonObject printTicket) {
        var duplexType = Json.get(printTicket, "duplex.type",  Integer.class);
        return switch (duplexType) {
            case 0 -> Duplex.DUPLEX_NONE;
            case 1 -> Duplex.DUPLEX_LONG_EDGE;
            case 2 -> Duplex.DUPLEX_SHORT_EDGE;
            // Other values throw; fromEventBody wraps this as a parse failure.
            default -> throw new IllegalStateException("Unexpected duplex.type: " + duplexType);
        };
    }

    public boolean isScan() {
        return scanId != null && lockId != null;
    }

}
