/*
 * Immutable description of one print job, parsed from an event body by fromEventBody. Top-level
 * members give the ids, the title, the source and the timestamp. The nested ticket.print object
 * gives the color, margins, duplex, copies, paper format, page ranges and scaling. Any failure
 * while parsing, from a missing member to an unknown size, is rethrown as DocumentParseException.
 */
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
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;

public record Document(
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

    public static Document fromEventBody(JsonObject body) {
        // Declared outside the try so the error message can name the document. It stays null if
        // documentId itself fails to parse.
        UUID documentId = null;
        try {
            documentId = getUUID(body, "documentId");

            UUID scanId = null;
            UUID lockId = null;
            // scanId and lockId come as a pair: when scanId is present, a missing lockId makes
            // parsing fail.
            if (body.has("scanId")) {
                scanId = getUUID(body, "scanId");
                lockId = getUUID(body, "lockId");
            }

            DeviceId deviceId = new DeviceId(getString(body, "deviceId"));
            URL url = null;
            UUID pdfFileId = null;
            // url takes precedence over pdfFileId. When neither is present, both stay null.
            if (body.has("url")) {
                url = new URL(getString(body, "url"));
            } else if (body.has("pdfFileId")) {
                pdfFileId = getUUID(body, "pdfFileId");
            }

            String title = getString(body, "title");
            // createdAt is read as epoch milliseconds.
            Instant createdAt = Instant.ofEpochMilli(body.get("createdAt").getAsLong());

            JsonObject print = body.getAsJsonObject("ticket")
                    .getAsJsonObject("print");

            int type = Json.get(print, "color.type", Integer.class);
            // Only type 0 means color. Any other number gives monochrome.
            Color color = (type == 0) ? Color.STANDARD_COLOR : Color.STANDARD_MONOCHROME;

            Margins margins = margins(print);
            Duplex duplex = duplex(print);
            int numberOfCopies = Json.get(print, "copies.copies", Integer.class);
            PaperFormat paperFormat = paperFormat(print);
            Pages pages = pages(print);
            Scaling scaling = scaling(print);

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
                originalTitleSensitiveDataId
            );
        } catch (Exception e) {
            // Catches every Exception, including NullPointerException from absent members and
            // IllegalStateException from duplex, so callers only need to handle
            // DocumentParseException.
            throw new DocumentParseException("Failed to parse event body for document " + documentId, e);
        }
    }

    private static String getString(JsonObject object, String memberName) {
        return object.get(memberName).getAsString();
    }

    private static UUID getUUID(JsonObject object, String memberName) {
        return UUID.fromString(getString(object, memberName));
    }

    private static Margins margins(JsonObject print) {
        // An absent margins.type falls back to 1, which is STANDARD. Only an explicit 0 gives
        // borderless.
        int type = Json.get(print, "margins.type", 1);
        return (type == 0) ? Margins.BORDERLESS : Margins.STANDARD;
    }

    /**
     * Width and height must exactly match a known format's Velvenia size in microns, or parsing
     * fails.
     */
    private static PaperFormat paperFormat(JsonObject print) {
        JsonObject mediaSize = print.getAsJsonObject("media_size");
        VelveniaMediaSize velveniaMediaSize = new VelveniaMediaSize(
            mediaSize.get("width_microns").getAsInt(),
            mediaSize.get("height_microns").getAsInt()
        );
        return PaperFormat.fromVelveniaMediaSize(velveniaMediaSize);
    }

    private static Pages pages(JsonObject print) {
        // Each element of page_range.interval must be an object with integer start and end. The
        // order is kept, and an empty array gives a Pages with no ranges.
        List<PageRange> pageRanges = StreamSupport.stream(print.getAsJsonObject("page_range").getAsJsonArray("interval").spliterator(), false)
            .map(Document::pageRange)
            .collect(Collectors.toList());
        return new Pages(pageRanges);
    }

    private static PageRange pageRange(JsonElement jsonElement) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        return new PageRange(jsonObject.get("start").getAsInt(), jsonObject.get("end").getAsInt());
    }

    private static Scaling scaling(JsonObject print) {
        // An absent print_scaling.type falls back to "fill".
        String scalingType = Json.get(print, "print_scaling.type", "fill");
        return Scaling.fromString(scalingType);
    }

    private static Duplex duplex(JsonObject print) {
        Integer duplexType = Json.get(print, "duplex.type", Integer.class);
        // Only 0, 1 and 2 are accepted. A null value would fail on unboxing in the switch, and
        // both failures end up wrapped by fromEventBody.
        return switch (duplexType) {
            case 0 -> Duplex.DUPLEX_NONE;
            case 1 -> Duplex.DUPLEX_LONG_EDGE;
            case 2 -> Duplex.DUPLEX_SHORT_EDGE;
            default -> throw new IllegalStateException("Unexpected duplex.type: " + duplexType);
        };
    }

    /**
     * A copies value in the settings overrides the ticket. For example, a ticket with 3 copies and
     * settings with 2 gives 2, while null settings or null copies give 3.
     */
    public int getCopies(@Nullable DocumentSettings documentSettings) {
        return documentSettings == null || documentSettings.copies() == null ? numberOfCopies : documentSettings.copies();
    }

    public boolean isScan() {
        // Requires both ids, so a document that is missing either one is not treated as a scan.
        return scanId != null && lockId != null;
    }
}
