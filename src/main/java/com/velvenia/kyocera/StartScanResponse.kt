/*
 * Models the XML reply to a scan start: a start_scanResponse root in the kmscn namespace, with a
 * single result child element decoded into Result.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(
    "start_scanResponse",
    namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation",
    prefix = "kmscn")
data class StartScanResponse(
    @XmlElement
    @XmlSerialName(
        "result",
        namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation",
        prefix = "kmscn"
    )
    val result: Result
)
