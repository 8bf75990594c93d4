/*
 * Builds the job's sides attribute from a Duplex, the inverse of the keyword map in
 * DuplexResolver.
 */
package com.velvenia.print.ipp.convert;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.model.Sides;
import com.hp.jipp.model.Types;
import com.velvenia.print.models.Duplex;

/**
 * sides: one-sided, two-sided-long-edge or two-sided-short-edge.
 */
public record DuplexAttribute(Duplex duplex) implements ModelAttribute<String> {
    @Override
    public Attribute<String> getAttribute() {
        // The switch has no default and is exhaustive over Duplex, so a new constant must get a
        // keyword here before this compiles.
        return Types.sides.of(switch (duplex) {
            case DUPLEX_NONE -> Sides.oneSided;
            case DUPLEX_LONG_EDGE -> Sides.twoSidedLongEdge;
            case DUPLEX_SHORT_EDGE -> Sides.twoSidedShortEdge;
        });
    }
}
