package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

/**
 * X and Y ranges are separate and may differ.
 */
public class ResolutionRange {
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public RangeAndStepOfInt XResolutionRange;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public RangeAndStepOfInt YResolutionRange;
}
