package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * SOAP header carrying the operation as a WS-Addressing Action.
 */
@Serializable
@XmlSerialName("Header", "http://www.w3.org/2003/05/soap-envelope", "SOAP-ENV")
data class EnvelopeHeader(
    @XmlElement(true)
    @XmlSerialName("Action", "http://www.w3.org/2005/08/addressing", "wsa")
    val action: String,
)
