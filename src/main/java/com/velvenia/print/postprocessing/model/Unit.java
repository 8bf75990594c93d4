package com.velvenia.print.postprocessing.model;

/**
 * Length units, converted to PDF points (1/72 inch).
 */
public enum Unit {
    MILLI_METER(72 / 25.4);

    private final double pointsPerUnit;

    Unit(double pointsPerUnit) {
        this.pointsPerUnit = pointsPerUnit;
    }

    public double toPoints(double value) {
        return value * pointsPerUnit;
    }
}
