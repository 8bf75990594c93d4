/*
 * Calls a scanner's SOAP scan_operation service at baseUrl. Each call wraps a payload in an
 * Envelope with the WS-Addressing action in the header and POSTs it to one fixed path through a
 * shared client. The response envelope is decoded into the payload type. Transport and decoding
 * failures become ScannerException, and Api methods throw on any result other than SUCCESS, except
 * retrieveImage, which returns the result and reads a multipart reply. The operation id from
 * openSession is what retrieveImage and closeSession take.
 */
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSink

/**
 * One client is shared by every Api instance. It has a logging interceptor and accepts any
 * certificate and host name.
 */
val CLIENT: OkHttpClient = OkHttpUtils.addLoggingInterceptor(
    CustomOkHttpClientBuilderBuilder().ignoreSslErrors().build()
).build()


@PublishedApi
internal val XML = XML {
    indentString = "  "
    xmlVersion = XmlVersion.XML10
    xmlDeclMode = XmlDeclMode.Charset
    autoPolymorphic = true
    // With the ignoring unknown-child handler, elements in a response that the classes do not
    // declare are skipped instead of failing decoding.
    policy = DefaultXmlSerializationPolicy(
        false,
        unknownChildHandler = XmlConfig.IGNORING_UNKNOWN_CHILD_HANDLER
    )
}


/**
 * T is reified, so its serializer is found at the call site and wrapped in the Envelope
 * serializer.
 */
inline fun <reified T> xmlRequestBody(data: Envelope<T>): RequestBody {
    return object : RequestBody() {
        override fun contentType(): MediaType? {
            // With a null content type, OkHttp adds no Content-Type header for this body.
            return null
        }

        override fun writeTo(sink: BufferedSink) {
            // Encoding happens in writeTo, so a serialization error appears while the call
            // executes and is wrapped by the caller.
            val requestBody = XML.encodeToString(Envelope.serializer(XML.serializersModule.serializer<T>()), data)

            sink.writeUtf8(requestBody)
        }
    }
}

inline fun <reified T> parseResponse(body: okhttp3.ResponseBody): Envelope<T> {
    // string() reads the whole body into memory before decoding.
    val xml = body.string()

    return XML.decodeFromString(Envelope.serializer(serializer<T>()), xml)
}

/**
 * Returns the Response unread, and the caller must close it. The HTTP status is not inspected
 * here.
 */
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

        // execute() blocks until the response headers arrive.
        return CLIENT.newCall(request).execute()
    } catch (e: Exception) {
        throw ScannerException(e)
    }
}

/**
 * R is the payload type expected inside the response's SOAP body.
 */
inline fun <reified T, reified R> doScanOperation(baseUrl: String, action: String, body: T): R {
    val response = doScanOperationAux(baseUrl, action, body)

    try {
        // use closes the body after decoding. body.body unwraps Envelope, then EnvelopeBody, to
        // reach the payload.
        return response.body!!.use { parseResponse<R>(it).body.body }
    } catch (e: Exception) {
        throw ScannerException(e)
    }
}

/**
 * Holds only baseUrl, and each method makes its own independent HTTP request.
 */
class Api(
    val baseUrl: String,
) {
    /**
     * Each read of this property makes a network call.
     */
    val modelName: String
        get() {
            val soapAction = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation/get_service_information"
            val response: GetServiceInformationResponse = doScanOperation(
                baseUrl,
                soapAction,
                GetServiceInformationRequest()
            )
            // Any result other than SUCCESS becomes a ScannerException carrying the whole
            // response.
            if (response.result != Result.SUCCESS) throw ScannerException("Unexpected response: $response")
            return response.modelName
        }

    /**
     * The returned id is what retrieveImage and closeSession take as operationId.
     */
    fun openSession(): String {
        val soapAction = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation/open_session"
        val response: OpenSessionResponse = doScanOperation(
            baseUrl,
            soapAction,
            OpenSessionRequest()
        )
        // The id is returned only when the result is SUCCESS.
        if (response.result != Result.SUCCESS) throw ScannerException("Unexpected response: $response")
        return response.operationId
    }

    fun startScan(request: StartScanRequest) {
        val soapAction = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation/start_scan"
        val response: StartScanResponse = doScanOperation(
            baseUrl,
            soapAction,
            request
        )
        if (response.result != Result.SUCCESS) throw ScannerException("Unexpected response: $response")
    }

    /**
     * Returns the scanner's result instead of throwing, so callers see non-success codes; image
     * bytes go to sink.
     */
    fun retrieveImage(operationId: String, sink: BufferedSink): Result {
        val soapAction = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation/retrieve_image"
        // The raw response is used here because the reply is multipart rather than a single
        // envelope.
        val response = doScanOperationAux(
            baseUrl,
            soapAction,
            RetrieveImageRequest(operationId)
        )
        // The multipart response carries one XOP envelope with the result and at most one image part
        MultipartReader(response.body!!).use { reader ->
            var result: Result? = null
            // Tracks whether an image part was seen, so that a second one is rejected.
            var foundImage = false
            while (true) {
                // nextPart returns null after the last part, which ends the loop.
                val part = reader.nextPart() ?: break
                // A part without a content-type header fails here with a NullPointerException.
                val contentType = part.headers["content-type"]!!.toMediaType()
                when {
                    contentType.type == "application" && contentType.subtype == "xop+xml" -> {
                        // Only one result envelope is accepted; a second is rejected rather than
                        // overriding the first.
                        if (result != null) throw ScannerException("Multiple parts with content-type application/xop+xml")
                        val envelope: Envelope<RetrieveImageResponse> = XML.decodeFromString(
                            Envelope.serializer(RetrieveImageResponse.serializer()),
                            part.body.readString(Charsets.UTF_8)
                        )
                        // Keeps the result for the return statement after all parts have been
                        // read.
                        result = envelope.body.body.result
                    }
                    // Image bytes are written to the sink as soon as the part appears, before or
                    // after the envelope.
                    contentType.type == "image" -> {
                        if (foundImage) throw ScannerException("Multiple parts with content-type image/*")
                        foundImage = true
                        // Copies the whole image part into the caller's sink.
                        part.body.readAll(sink)
                    }
                    else -> throw ScannerException("Unexpected content-type: $contentType")
                }
            }
            // Throws NullPointerException when no xop+xml part arrived, even if image bytes were
            // already written.
            return result!!
        }
    }

    /**
     * operationId must be the value returned by openSession.
     */
    fun closeSession(operationId: String) {
        val soapAction = "http://www.kyoceramita.com/ws/km-wsdl/job/scan_operation/close_session"
        val response: CloseSessionResponse = doScanOperation(
            baseUrl,
            soapAction,
            CloseSessionRequest(operationId)
        )
        if (response.result != Result.SUCCESS) throw ScannerException("Unexpected response: $response")
    }

}
