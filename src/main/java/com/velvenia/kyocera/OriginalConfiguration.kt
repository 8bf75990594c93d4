/*
 * Describes the scanned original for a scan operation request as XML: one original_configuration
 * element holds four child elements, written in constructor order, each in the scan_operation
 * namespace with the kmscn prefix.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * XmlElement(true) makes each property its own child element rather than an attribute; all four
 * are non-null with no defaults, so every instance writes all four.
 */
@Serializable
@XmlSerialName("original_configuration", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
data class OriginalConfiguration(
    @XmlSerialName("original_image", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val imageMode: ImageMode,
    @XmlSerialName("original_size", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val size: Size,
    @XmlSerialName("original_orientation", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val orientation: Orientation,
    @XmlSerialName("original_placement", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val placement: Placement,
)
