package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * result and operation_id are child elements; neither has a default, so decoding fails if either
 * is absent.
 */
@Serializable
@XmlSerialName(value = "open_sessionResponse", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
data class OpenSessionResponse(
    @XmlSerialName(value = "result", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val result: Result,

    @XmlSerialName(value = "operation_id", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val operationId: String
)
