/*
 * Wraps one document format string, and toString returns the bare text.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlValue;

public class Format {
    @XmlValue
    public String text;

    @Override
    public String toString() {
        return text;
    }
}
