/*
 * Models the scan image settings that are serialized to and from XML with xmlutil, where the class
 * and all four of its properties use the same scan_operation namespace and kmscn prefix.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * XmlElement(true) makes each property a child element rather than an attribute. Color, resolution
 * and duplex mode are required, while binding is nullable and can be left unset.
 */
@Serializable
@XmlSerialName(value = "scan_image_configuration", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
data class ScanImageConfiguration(
    @XmlSerialName(value = "color_selection", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val color: Color,
    @XmlSerialName(value = "scan_resolution", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val resolution: Resolution,
    @XmlSerialName(value = "duplex_mode", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val duplexMode: DuplexMode,
    @XmlSerialName(value = "binding", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val binding: Binding?
)
