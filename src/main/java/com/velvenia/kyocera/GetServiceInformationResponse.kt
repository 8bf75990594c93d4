package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * result and model_name are namespaced child elements; neither is nullable, so both must be
 * present.
 */
@Serializable
@XmlSerialName("get_service_informationResponse", "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", "kmscn")
data class GetServiceInformationResponse(
    @XmlSerialName("result", "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", "kmscn") @XmlElement(true) val result: Result,
    @XmlSerialName("model_name", "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", "kmscn") @XmlElement(true) val modelName: String,
)
