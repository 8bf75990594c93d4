/*
 * Holds the document feeder section of a capabilities document as JAXB reads it, with each public
 * field mapped to one element in the eSCL namespace; a missing element leaves its field null, or 0
 * for FeederCapacity.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

public class Adf {
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public int FeederCapacity;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public InputSourceCaps AdfSimplexInputCaps;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public InputSourceCaps AdfDuplexInputCaps;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public List<AdfOption> AdfOptions;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Justification Justification;
}
