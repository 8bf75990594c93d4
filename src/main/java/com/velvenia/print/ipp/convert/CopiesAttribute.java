/*
 * Wraps a copy count as the IPP copies job attribute, passed through without any range check.
 */
package com.velvenia.print.ipp.convert;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.model.Types;

public record CopiesAttribute(int numberOfCopies) implements ModelAttribute<Integer> {
    @Override
    public Attribute<Integer> getAttribute() {
        return Types.copies.of(numberOfCopies);
    }
}
