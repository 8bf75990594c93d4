/*
 * Root element of the capabilities document, which JAXB reads into these public fields. They cover
 * version, make and model, serial number and UUID, the admin and icon URIs, and the feeder and
 * flatbed sections. Adf or Platen stays null when the document lacks that element. toString prints
 * every field, and because Adf and Platen do not override toString, they appear as default object
 * text.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ScannerCapabilities", namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
public class ScannerCapabilities {

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String Version;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String MakeAndModel;

    @XmlElement(namespace = "http://www.pwg.org/schemas/2010/12/sm")
    public String SerialNumber;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String UUID;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String AdminURI;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public String IconURI;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Adf Adf;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public Platen Platen;

    @Override
    public String toString() {
        return "ScannerCapabilities{" +
                "Version='" + Version + '\'' +
                ", MakeAndModel='" + MakeAndModel + '\'' +
                ", SerialNumber='" + SerialNumber + '\'' +
                ", UUID='" + UUID + '\'' +
                ", AdminURI='" + AdminURI + '\'' +
                ", IconURI='" + IconURI + '\'' +
                ", Adf=" + Adf +
                ", Platen=" + Platen +
                '}';
    }
}
