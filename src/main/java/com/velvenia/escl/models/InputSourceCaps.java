/*
 * Holds one input source's capability report as unmarshalled by JAXB; each annotated field reads
 * the scan-namespace element whose name matches the field, since the package binds only annotated
 * members. Size, margin and resolution limits are single values, while intents, feed directions,
 * profiles, edges and media types collect repeated elements into lists.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

/**
 * Capabilities of one input source. Boxed Integers stay null when the device omits an element, so
 * null means "not reported" and 0 is a real value.
 */
public class InputSourceCaps {
    /**
     * No name attribute is given, so the element name defaults to the field name; renaming a field
     * changes which XML element it reads.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MinWidth;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MinHeight;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MaxWidth;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MaxHeight;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MaxPhysicalWidth;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MaxPhysicalHeight;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MaxScanRegions;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer RiskyTopMargin;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer RiskyLeftMargin;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer RiskyRightMargin;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer RiskyBottomMargin;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MaxOpticalXResolution;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Integer MaxOpticalYResolution;

    /**
     * Lists stay null, not empty, when the element is absent.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public List<Intent> SupportedIntents;

    /**
     * Without a wrapper, each repeated FeedDirections element directly under the source adds one
     * list entry.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public List<FeedDirection> FeedDirections;

    /**
     * The children sit inside a SettingProfiles wrapper and are named SettingProfile, so both
     * names must match for the list to fill.
     */
    @XmlElementWrapper(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "SettingProfiles")
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "SettingProfile")
    public List<SettingProfile> SettingProfiles;

    /**
     * Each EdgeAutoDetection element becomes one SupportedEdge entry, with no enclosing wrapper
     * element.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public List<SupportedEdge> EdgeAutoDetection;

    /**
     * Each SupportedMediaTypes element adds one entry; the list has no wrapper element.
     */
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public List<SupportedMediaType> SupportedMediaTypes;
}
