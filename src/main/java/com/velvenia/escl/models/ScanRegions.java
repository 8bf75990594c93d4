/*
 * Wraps the single scan region of a request together with the MustHonor flag, both in the PWG
 * namespace.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

public class ScanRegions {
    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public Boolean MustHonor;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public ScanRegion ScanRegion;
}
