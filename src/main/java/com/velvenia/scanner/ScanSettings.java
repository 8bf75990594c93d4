package com.velvenia.scanner;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.Value;

/**
 * Settings for the scanning process.
 */
@Value
@Builder
public class ScanSettings {

    /**
     * The input source for the scan
     */
    @Default
    public InputSource inputSource = InputSource.FLATBED;

    /**
     * The color mode for the scan
     */
    @Default
    public ColorMode colorMode = ColorMode.Color;

    /**
     * The format for the scan
     **/
    @Default
    public FileFormat fileFormat = FileFormat.JPEG;

    /**
     * The resolution of the scan
     */
    @Default
    public Resolution resolution = Resolution.of(300);

    /**
     * The paper format for the scan
     */
    @Default
    public PaperFormat paperFormat = PaperFormat.A4;

    /**
     * The orientation of the scan
     */
    @Default
    public Orientation orientation = Orientation.PORTRAIT;

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }
}
