package com.velvenia.print.models;

/**
 * Page margins of a print job; BORDERLESS prints to the edge.
 */
public enum Margins {
    STANDARD(5),
    BORDERLESS(0);

    private final int millimetres;

    Margins(int millimetres) {
        this.millimetres = millimetres;
    }

    public int toMillimetres() {
        return millimetres;
    }
}
