/*
 * Wraps a color mode's element text, and toString returns that text unchanged.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlValue;

public class ColorMode {
    @XmlValue
    public String text;

    @Override
    public String toString() {
        return text;
    }
}
