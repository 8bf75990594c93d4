/*
 * Gives a scanner's resolutions in two forms: a list of fixed X and Y pairs inside a
 * DiscreteResolutions wrapper, and a continuous range. Either one stays null when its element is
 * absent.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

public class SupportedResolutions {
    @XmlElementWrapper(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "DiscreteResolutions")
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "DiscreteResolution")
    public List<DiscreteResolution> DiscreteResolutions;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public ResolutionRange ResolutionRange;
}
