/*
 * Models a SOAP 1.2 Envelope element, prefixed SOAP-ENV, holding a header and a body generic in T.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("Envelope", "http://www.w3.org/2003/05/soap-envelope", "SOAP-ENV")
data class Envelope<T>(val header: EnvelopeHeader, val body: EnvelopeBody<T>)
