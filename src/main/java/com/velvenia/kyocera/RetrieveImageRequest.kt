/*
 * Defines the XML body of a retrieve_image request that carries one operation id, for kotlinx
 * serialization through xmlutil.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("retrieve_imageRequest", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
data class RetrieveImageRequest(
    @XmlElement
    @XmlSerialName("operation_id", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    val operationId: String
)
