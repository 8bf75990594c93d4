package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * SOAP body; the payload element takes its name from the payload class's XmlSerialName.
 */
@Serializable
@XmlSerialName("Body", "http://www.w3.org/2003/05/soap-envelope", "SOAP-ENV")
data class EnvelopeBody<T>(val body: T)
