/*
 * Defines the XML body of a retrieve_image response that holds a single result, decoded with
 * kotlinx serialization through xmlutil.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The result child element shares the root's namespace and prefix, and the Result type decides its
 * content.
 */
@Serializable
@XmlSerialName("retrieve_imageResponse", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
data class RetrieveImageResponse(
    @XmlElement
    @XmlSerialName("result", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    val result: Result
)
