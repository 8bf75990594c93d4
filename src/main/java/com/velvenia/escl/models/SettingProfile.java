/*
 * Lists the color modes, content types, document formats and resolutions of one setting profile.
 * Each collection sits inside an eSCL wrapper element, while the individual ContentType and
 * DocumentFormat items use the PWG namespace. ColorMode, ContentType and Format define no equals
 * or hashCode, so the Sets compare their entries by identity and keep entries with equal text as
 * separate items.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.Set;

public class SettingProfile {
    @XmlElementWrapper(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "ColorModes")
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "ColorMode")
    public Set<ColorMode> ColorModes;

    @XmlElementWrapper(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "ContentTypes")
    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm", name = "ContentType")
    public Set<ContentType> ContentTypes;

    @XmlElementWrapper(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03", name = "DocumentFormats")
    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm", name = "DocumentFormat")
    public Set<Format> DocumentFormats;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public SupportedResolutions SupportedResolutions;

    @Override
    public String toString() {
        return "SettingProfile{" +
                "ColorModes=" + ColorModes +
                ", ContentTypes=" + ContentTypes +
                ", DocumentFormats=" + DocumentFormats +
                ", SupportedResolutions=" + SupportedResolutions +
                '}';
    }
}
