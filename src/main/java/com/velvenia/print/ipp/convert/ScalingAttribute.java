package com.velvenia.print.ipp.convert;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.model.Types;
import com.velvenia.print.models.Scaling;

/**
 * print-scaling, left out for IGNORE (and when no scaling is given).
 */
public record ScalingAttribute(Scaling scaling) implements ConditionalModelAttribute<String> {
    @Override
    public boolean shouldSet() {
        return scaling != null && scaling != Scaling.IGNORE;
    }

    @Override
    public Attribute<String> getAttribute() {
        return Types.printScaling.of(scaling.toString());
    }
}
