/*
 * Root element of the scan request that JAXB writes from these public fields. Every value is a
 * String, a boxed number or Boolean, or an object, so a field left null is omitted from the
 * output. ContentType, DocumentFormat, InputSource, ScanRegions and Version use the PWG namespace,
 * and all other settings use the eSCL one. The constructor creates an empty ScanRegions wrapper,
 * so callers fill in its region rather than creating the wrapper themselves.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ScanSettings", namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
public class ScanSettings {
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String BinaryRendering;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Boolean BlankPageDetection;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Boolean BlankPageDetectionAndRemoval;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer Brightness;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String CcdChannel;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String ColorMode;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String ColorSpace;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer CompressionFactor;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String ContentType;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String ContextID;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer Contrast;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String DocumentFormat;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String DocumentFormatExt;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String FeedDirection;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer Gamma;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer Highlight;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String InputSource;

    /**
     * Boolean rather than boolean, so a request can leave the element out entirely.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Boolean Duplex;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String Intent;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String MediaType;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer NoiseRemoval;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer NumberOfPages;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public ScanRegions ScanRegions;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer Shadow;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer Sharpen;

    /**
     * Stays null unless a stored job is wanted; when set, its JobName and PIN are nested under
     * this element.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public StoredJobRequest StoredJobRequest;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer Threshold;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String Version;

    /**
     * XResolution and YResolution are separate elements, so each must be set for both to be sent.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer XResolution;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer YResolution;

    public ScanSettings() {
        // Created here, so a ScanRegions element is written even while MustHonor and ScanRegion
        // are both null, unless a caller sets this field back to null.
        this.ScanRegions = new ScanRegions();
    }
}
