/*
 * Holds horizontal and vertical image position values as unparsed strings from PWG-namespace
 * elements.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

public class Justification {
    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String XImagePosition;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String YImagePosition;
}
