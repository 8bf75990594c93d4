/*
 * Wraps one feeder option, taken as its element's text.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlValue;

public class AdfOption {
    @XmlValue
    public String text;
}
