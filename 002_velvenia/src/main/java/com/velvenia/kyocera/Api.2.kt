package com.velvenia.kyocera

import com.velvenia.http.CustomOkHttpClientBuilderBuilder
import com.velvenia.scanner.ScannerException
import com.velvenia.utils.OkHttpUtils
import kotlinx.serialization.serializer
import nl.adaptivity.xmlutil.XmlDeclMode
import nl.adaptivity.xmlutil.core.XmlVersion
import nl.adaptivity.xmlutil.serialization.DefaultXmlSerializationPolicy
import nl.adaptivity.xmlutil.serialization.XML
import nl.adaptivity.xmlutil.serialization.XmlConfig
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSink

val CLIENT: OkHttpClient = OkHttpUtils.addLoggingInterceptor(
    CustomOkHttpClientBuilderBuilder().ignoreSslErrors().build()
).build()


@PublishedApi
internal val XML = XML {
    indentString = "  "
    xmlVersion = XmlVersion.XML10
    xmlDeclMode = XmlDeclMode.Charset
    autoPolymorphic = true
    policy = DefaultXmlSerializationPolicy(
        false,
        unknownChildHandler = XmlConfig.IGNORING_UNKNOWN_CHILD_HANDLER
    )
}


inline fun <reified T> xmlRequestBody(data: Envelope<T>): RequestBody {
    return object : RequestBody() {
        override fun contentType(): MediaType? {
            return null
        }

        override fun writeTo(sink: BufferedSink) {
            val requestBody = XML.encodeToString(Envelope.serializer(XML.serializersModule.serializer<T>()), data)

            sink.writeUtf8(requestBody)
        }
    }
}

inline fun <reified T> parseResponse(body: okhttp3.ResponseBody): Envelope<T> {
    val xml = body.string()

    return XML.decodeFromString(Envelope.serializer(serializer<T>()), xml)
}

inline fun <reified T> doScanOperationAux(baseUrl: String, action: String, body: T): Response {
    try {
        val requestData = Envelope(
            EnvelopeHeader(action),
            EnvelopeBody(body)
        )

        val requestBody = xmlRequestBody(requestData)

        val request = Request.Builder()
            .url("$baseUrl/ws/km-wsdl/job/scan_operation")
            .post(requestBody)
            .build()

        return CLIENT.newCall(request).execute()
    } catch (e: Exception) {
        throw ScannerException(e)
    }
}

inline fun <reified T, reified R> doScanOperation(baseUrl: String, action: String, body: T): R {
    val response = doScanOperationAux(baseUrl, action, body)

    try {
        return response.body!!.use { parseResponse<R>(it).body.body }
    } catch (e: Exception) {
        throw ScannerException(e)
    }
}
