/*
 * Holds a feed direction as element text in a private field.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlValue;

public class FeedDirection {
    @XmlValue
    private String text;
}
