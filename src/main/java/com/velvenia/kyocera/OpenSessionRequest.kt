package com.velvenia.kyocera

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/*
<ns1:open_sessionRequest xmlns:ns1="http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation"/>
*/
@Serializable
@XmlSerialName(value = "open_sessionRequest", namespace = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation", prefix = "kmscn")
class OpenSessionRequest
