/*
 * Stores a paper size in microns, whatever unit it was built in, so that sizes can be compared and
 * read back in any of the four scales.
 */
package com.velvenia.print.models;

import java.util.Objects;

public final class MediaSize {

    public static Builder from(Scale scale) {
        return new Builder(scale);
    }

    /**
     * Converts from microns on each call; for example, a stored width of 210000 read in
     * MILLI_METRES gives round(210000 / 1000) = 210.
     */
    public int getWidth(Scale scale) {
        return scale.from(BASE_SCALE, width);
    }

    public int getHeight(Scale scale) {
        return scale.from(BASE_SCALE, height);
    }

    @Override
    public String toString() {
        return String.format("MediaSize[%dx%d %s]", width, height, BASE_SCALE);
    }

    /**
     * Compares the stored micron values, so 210 mm and 2100 in DECI_MILLI_METRES build equal
     * objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaSize mediaSize = (MediaSize) o;

        return width == mediaSize.width &&
            height == mediaSize.height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }

    /**
     * Width and height default to 0 if they are not set, and the scale passed to from() applies to
     * both.
     */
    public static final class Builder {
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public MediaSize build() {
            return new MediaSize(this);
        }

        private Builder(Scale scale) {
            this.scale = scale;
        }

        private final Scale scale;
        private int width;
        private int height;
    }

    public enum Scale {
        MICRONS(1000),
        CENTI_MILLI_METRES(100),
        DECI_MILLI_METRES(10),
        MILLI_METRES(1);

        Scale(int unitsPerMilliMetre) {
            this.unitsPerMilliMetre = unitsPerMilliMetre;
        }

        /**
         * Converts n from this scale into the given scale by multiplying by the ratio of their
         * units per millimetre; for example, MILLI_METRES.to(MICRONS, 210) gives 210 * 1000 =
         * 210000.
         */
        int to(Scale scale, int n) {
            double scalingFactor = (double) scale.unitsPerMilliMetre / unitsPerMilliMetre;
            return (int) Math.round(n * scalingFactor);
        }

        /**
         * Reverses to(): n is in the given scale and the result is in this scale, rounded to the
         * nearest whole unit, so MILLI_METRES.from(MICRONS, 210400) gives 210.
         */
        int from(Scale scale, int n) {
            double scalingFactor = (double) scale.unitsPerMilliMetre / unitsPerMilliMetre;
            return (int) Math.round(n / scalingFactor);
        }

        private final int unitsPerMilliMetre;
    }

    /**
     * Conversion happens once, here, so any rounding to whole microns is fixed at build time.
     */
    private MediaSize(Builder builder) {
        width = builder.scale.to(BASE_SCALE, builder.width);
        height = builder.scale.to(BASE_SCALE, builder.height);
    }

    private static final Scale BASE_SCALE = Scale.MICRONS;
    private final int width;
    private final int height;
}
