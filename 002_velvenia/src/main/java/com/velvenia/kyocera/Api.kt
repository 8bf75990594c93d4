package com.velvenia.kyocera

import com.velvenia.scanner.ScannerException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.BufferedSink

class Api(
    val baseUrl: String,
) {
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
        val response = doScanOperationAux(
            baseUrl,
            soapAction,
            RetrieveImageRequest(operationId)
        )
        // The multipart response carries one XOP envelope with the result and at most one image part
        MultipartReader(response.body!!).use { reader ->
            var result: Result? = null
            var foundImage = false
            while (true) {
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
                        result = envelope.body.body.result
                    }
                    // Image bytes are written to the sink as soon as the part appears, before or
                    // after the envelope.
                    contentType.type == "image" -> {
                        if (foundImage) throw ScannerException("Multiple parts with content-type image/*")
                        foundImage = true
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
