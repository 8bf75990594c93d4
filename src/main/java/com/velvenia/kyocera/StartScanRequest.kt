/*
 * Models the XML body that starts a scan job, written by xmlutil's kotlinx.serialization format as
 * a start_scanRequest root in the kmscn scan-operation namespace.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(
    "start_scanRequest",
    namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation",
    prefix = "kmscn"
)
data class StartScanRequest(
    @XmlElement
    @XmlSerialName(
        "operation_id",
        namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation",
        prefix = "kmscn")
    val operationId: String,
    val scanImageConfiguration: ScanImageConfiguration,
    val originalConfiguration: OriginalConfiguration,
    val outputImageConfiguration: OutputImageConfiguration
)
