/*
 * Serializes via xmlutil into a kmscn-prefixed close_sessionRequest element holding one
 * operation_id child.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(
    "close_sessionRequest",
    namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation",
    prefix = "kmscn"
)
/**
 * XmlElement(true) writes operationId as a child element; xmlutil would otherwise default a String
 * property to an attribute.
 */
data class CloseSessionRequest(
    @XmlElement(true)
    @XmlSerialName("operation_id", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    val operationId: String
)
