/*
 * Builds the job's print-color-mode attribute from a Color, the inverse of what ColorResolver
 * reads.
 */
package com.velvenia.print.ipp.convert;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.model.PrintColorMode;
import com.hp.jipp.model.Types;
import com.velvenia.print.models.Color;

/**
 * print-color-mode: color or monochrome.
 */
public record ColorAttribute(Color color) implements ModelAttribute<String> {
    @Override
    public Attribute<String> getAttribute() {
        // The switch has no default and must cover every Color constant, so adding a constant
        // fails to compile until it gets a case here.
        return Types.printColorMode.of(switch (color) {
            case STANDARD_COLOR -> PrintColorMode.color;
            case STANDARD_MONOCHROME -> PrintColorMode.monochrome;
        });
    }
}
