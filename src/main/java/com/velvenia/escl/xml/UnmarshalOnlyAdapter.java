/*
 * Base for JAXB adapters that only read XML: marshal always throws UnsupportedOperationException,
 * so subclasses implement unmarshal alone.
 */
package com.velvenia.escl.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public abstract class UnmarshalOnlyAdapter<ValueType, BoundType> extends XmlAdapter<ValueType, BoundType> {
    @Override
    public ValueType marshal(BoundType v) throws Exception {
        throw new UnsupportedOperationException("Can't convert " + v.getClass() + " to XML.");
    }
}
