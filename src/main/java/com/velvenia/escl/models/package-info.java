/**
 * Binds the scan and pwg prefixes used for both namespaces in this package. Only annotated members
 * are bound, so the parsed fields filled by annotated setters (adfState, jobState) are not bound
 * a second time.
 */
@XmlSchema(xmlns = {@XmlNs(prefix = "scan", namespaceURI = "http://schemas.hp.com/imaging/escl/2011/05/03"),
        @XmlNs(prefix = "pwg", namespaceURI = "http://www.pwg.org/schemas/2010/12/sm")})
@XmlAccessorType(XmlAccessType.NONE)
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlSchema;
