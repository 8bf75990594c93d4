/*
 * Five supported paper formats, each with two micron size pairs loaded once from a classpath JSON
 * resource. Formats can be found by Velvenia size, which throws when there is no match, or by IPP
 * size or IPP name, which return an empty Optional instead.
 */
package com.velvenia.print;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvenia.print.models.MediaSize;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

public enum PaperFormat {

    A4,
    A3,
    LETTER,
    LEGAL,
    LEDGER;

    private static final Map<PaperFormat, PaperFormatInfo> PAPER_FORMAT_INFO;
    /**
     * Unknown names are simply absent from this map, so fromIppName returns an empty Optional for
     * them.
     */
    private static final Map<String, PaperFormat> IPP_NAME_TO_PAPER_FORMAT = Map.of(
            "iso_a4_210x297mm", A4,
            "iso_a3_297x420mm", A3,
            "na_letter_8.5x11in", LETTER,
            "na_legal_8.5x14in", LEGAL,
            "na_ledger_11x17in", LEDGER
    );

    static {
        // If the resource is missing, getResourceAsStream returns null and the reader constructor
        // throws. The RuntimeException then fails class initialization, and every later use of
        // PaperFormat fails.
        try (
                InputStream stream = PaperFormat.class.getClassLoader().getResourceAsStream("paper-formats/paper-formats.json");
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        ) {
            // Gson reads the map keys by constant name, so the JSON keys must spell A4, A3,
            // LETTER, LEGAL and LEDGER exactly.
            PAPER_FORMAT_INFO = new Gson().fromJson(reader, new TypeToken<Map<PaperFormat, PaperFormatInfo>>() {});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first constant, in declaration order, whose Velvenia size matches exactly; no
     * match throws.
     */
    public static PaperFormat fromVelveniaMediaSize(VelveniaMediaSize velveniaMediaSize) {
        return Arrays.stream(values())
                .filter(paperFormat -> paperFormat.toVelveniaMediaSize().equals(velveniaMediaSize))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Paper format not found for velvenia media size %s".formatted(velveniaMediaSize)));
    }

    /**
     * Compares IPP sizes, which are kept apart from Velvenia sizes; no match gives an empty
     * Optional.
     */
    public static Optional<PaperFormat> fromIppMediaSize(MediaSize ippMediaSize) {
        return Arrays.stream(values())
                .filter(paperFormat -> paperFormat.toIppMediaSize().equals(ippMediaSize))
                .findFirst();
    }

    public static Optional<PaperFormat> fromIppName(String ippName) {
        // Map.of maps reject null lookups, so a null name throws NullPointerException instead of
        // giving an empty Optional.
        return Optional.ofNullable(IPP_NAME_TO_PAPER_FORMAT.get(ippName));
    }

    public VelveniaMediaSize toVelveniaMediaSize() {
        // Every constant needs an entry in the JSON. A missing entry gives null here and a
        // NullPointerException on the next line.
        PaperFormatInfo formatInfo = PAPER_FORMAT_INFO.get(this);
        return new VelveniaMediaSize(formatInfo.velveniaWidthMicrons(), formatInfo.velveniaHeightMicrons());
    }

    public MediaSize toIppMediaSize() {
        PaperFormatInfo formatInfo = PAPER_FORMAT_INFO.get(this);
        // The IPP pair is built in microns so it compares against the media sizes printers report.
        return MediaSize.from(MediaSize.Scale.MICRONS)
                .width(formatInfo.ippWidthMicrons())
                .height(formatInfo.ippHeightMicrons())
                .build();
    }
}
