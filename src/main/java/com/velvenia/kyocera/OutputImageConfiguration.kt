/*
 * Wraps the requested output file format as a single image_file_format child element inside
 * output_image_configuration, using the same scan_operation namespace and kmscn prefix as
 * OriginalConfiguration.
 */
package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("output_image_configuration", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
data class OutputImageConfiguration(
    @XmlSerialName("image_file_format", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
    @XmlElement(true)
    val fileFormat: FileFormat
)
