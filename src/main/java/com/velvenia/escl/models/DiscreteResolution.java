/*
 * Pairs the horizontal and vertical resolution of one discrete setting, each read from its own
 * eSCL element.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

public class DiscreteResolution {
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public int XResolution;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public int YResolution;
}
