/*
 * Models the scan operation's close_sessionResponse XML element, whose only child is a result
 * element.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The element and its result child share one namespace and the kmscn prefix.
 */
@Serializable
@XmlSerialName("close_sessionResponse", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", "kmscn")
data class CloseSessionResponse(
    @XmlElement
    @XmlSerialName("result", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", "kmscn")
    val result: Result
)
