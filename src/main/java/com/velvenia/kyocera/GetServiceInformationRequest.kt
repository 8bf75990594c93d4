/*
 * Empty request that serializes to a bare get_service_informationRequest element in the
 * scan_operation namespace.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("get_service_informationRequest", "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", "kmscn")
class GetServiceInformationRequest
