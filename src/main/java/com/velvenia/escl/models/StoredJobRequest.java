/*
 * Names a stored job and its PIN, and is nested in a scan request when one is set.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

public class StoredJobRequest {

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String JobName;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String PIN;
}
