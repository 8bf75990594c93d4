package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonDataException;
import com.velvenia.image.ImageRotation;

import java.util.Arrays;

/**
 * Moshi adapter: a rotation arrives in JSON as its clockwise degrees (0, 90, 180 or 270).
 */
public class ImageRotationAdapter {

    @FromJson
    ImageRotation fromJson(int clockwiseDegrees) {
        return Arrays.stream(ImageRotation.values())
                .filter(rotation -> rotation.clockwiseDegrees == clockwiseDegrees)
                .findAny()
                .orElseThrow(() -> new JsonDataException("Unknown rotation: " + clockwiseDegrees));
    }
}
