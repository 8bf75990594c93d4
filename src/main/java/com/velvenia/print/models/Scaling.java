package com.velvenia.print.models;

import java.util.Arrays;

/**
 * IPP print-scaling modes. IGNORE means the printer is told nothing about scaling.
 */
public enum Scaling {
    AUTO("auto"),
    AUTO_FIT("auto-fit"),
    FILL("fill"),
    FIT("fit"),
    NONE("none"),
    IGNORE("ignore");

    private final String keyword;

    Scaling(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Matches the IPP keyword; an unknown keyword gives IGNORE.
     */
    public static Scaling fromString(String keyword) {
        return Arrays.stream(values())
                .filter(scaling -> scaling.keyword.equals(keyword))
                .findFirst()
                .orElse(IGNORE);
    }

    @Override
    public String toString() {
        return keyword;
    }
}
