/*
 * Models the rectangular area of a page to scan as a PWG-namespace element, measured in
 * ContentRegionUnits. The nested Builder takes height, width and offsets as given for a portrait
 * page. Its build method copies them directly for portrait, while for any other orientation height
 * and width trade places, and so do the X and Y offsets.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

public class ScanRegion {
    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String ContentRegionUnits = "escl:ThreeHundredthsOfInches";

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public Integer Height;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public Integer Width;

    /**
     * Both offsets default to 0, which places the region at the origin unless the builder sets
     * them.
     */
    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public Integer XOffset = 0;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public Integer YOffset = 0;

    /**
     * Each setter returns the builder so calls can chain. The fields are primitives, so a height
     * or width that is never set builds as 0.
     */
    public static class Builder {

        /**
         * Defaults to portrait, which keeps the dimensions as given; setOrientation rejects null.
         */
        private com.velvenia.scanner.ScanSettings.Orientation orientation = com.velvenia.scanner.ScanSettings.Orientation.PORTRAIT;
        public int height;
        public int width;
        public int xOffset = 0;
        public int yOffset = 0;

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setXOffset(int xOffset) {
            this.xOffset = xOffset;
            return this;
        }

        public Builder setYOffset(int yOffset) {
            this.yOffset = yOffset;
            return this;
        }

        public Builder setOrientation(com.velvenia.scanner.ScanSettings.Orientation orientation) {
            this.orientation = Objects.requireNonNull(orientation);
            return this;
        }

        public ScanRegion build() {
            final ScanRegion scanRegion = new ScanRegion();
            if (orientation == com.velvenia.scanner.ScanSettings.Orientation.PORTRAIT) {
                scanRegion.Height = height;
                scanRegion.Width = width;
                scanRegion.XOffset = xOffset;
                scanRegion.YOffset = yOffset;
            } else {
                scanRegion.Height = width;
                scanRegion.Width = height;
                scanRegion.XOffset = yOffset;
                scanRegion.YOffset = xOffset;
            }
            return scanRegion;
        }
    }
}
