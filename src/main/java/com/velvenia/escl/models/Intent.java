/*
 * Wraps a scan intent as element text, and toString labels it as Intent{text='...'}.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlValue;

public class Intent {
    @XmlValue
    public String text;

    @Override
    public String toString() {
        return "Intent{" +
                "text='" + text + '\'' +
                '}';
    }
}
