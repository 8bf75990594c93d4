/*
 * Holds the flatbed glass input capabilities from the eSCL namespace.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

public class Platen {
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public InputSourceCaps PlatenInputCaps;
}
