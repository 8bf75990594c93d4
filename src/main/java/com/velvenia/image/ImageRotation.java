package com.velvenia.image;

/**
 * A clockwise rotation by a multiple of 90 degrees.
 */
public enum ImageRotation {
    ROTATE_0(0),
    ROTATE_90(90),
    ROTATE_180(180),
    ROTATE_270(270);

    public final int clockwiseDegrees;

    ImageRotation(int clockwiseDegrees) {
        this.clockwiseDegrees = clockwiseDegrees;
    }

    /**
     * Both rotations one after the other, e.g. 270° plus 180° gives 90°.
     */
    public ImageRotation add(ImageRotation other) {
        return values()[(ordinal() + other.ordinal()) % values().length];
    }
}
