package com.velvenia.print.microsoftup.api

import com.velvenia.print.microsoftup.AccessTokenSupplier
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.math.min

class Api(
    private val accessTokenSupplier: AccessTokenSupplier,
) {

    private fun requestBuilder(
        path: String,
    ): Request.Builder {
        // The supplier is asked for a token on every request.
        val accessToken: String = accessTokenSupplier.accessToken
        return Request.Builder()
            .url("https://graph.microsoft.com/v1.0$path")
            .addHeader("authorization", "Bearer $accessToken")
    }

    private fun sendRequest(request: Request): Response {
        val response: Response = CLIENT.newCall(request).execute()
        if (!response.isSuccessful) {
            // Close before throwing so the connection is released; the caller only sees HttpError.
            response.close()
            throw HttpError(response)
        }
        return response
    }

    private inline fun <reified T : Any> sendAndParseJson(request: Request): T {
        val response: Response = sendRequest(request)
        // The body is fully read and closed here. The !! throws if the response has no body.
        return response.body!!.use { it.byteStream().use { JSON.decodeFromStream(it) } }
    }

    private inline fun <reified T : Any> getJson(path: String): T {
        val request: Request = requestBuilder(path).get().build()
        return sendAndParseJson(request)
    }

    private inline fun <reified Req : Any, reified Res : Any> postJson(
        path: String,
        requestBody: Req,
    ): Res {
        val request: Request = requestBuilder(path)
            .post(JSON.encodeToString(requestBody).toRequestBody("application/json".toMediaType()))
            .build()
        return sendAndParseJson(request)
    }

    private fun postEmpty(path: String) {
        val request: Request = requestBuilder(path)
            .post("".toRequestBody(null))
            .build()
        sendRequest(request).close()
    }

    fun getPrinters(): List<BasicPrinterInfo> {
        val response: GetPrintersResponse = getJson("/print/shares")
        return response.value
    }

    fun getPrinterInfo(shareId: String): PrinterInfo {
        // The backslash keeps Kotlin from treating $select as a template, so the literal query
        // parameter is sent.
        return getJson("/print/shares/$shareId?\$select=displayName,manufacturer,model,capabilities")
    }

    fun getPrinterStatus(shareId: String): PrinterStatus {
        return getJson<PrinterStatusResponse>("/print/shares/$shareId?\$select=status").status
    }

    fun createPrintJob(shareId: String, configuration: PrintJobConfiguration): PrintJob {
        return postJson("/print/shares/$shareId/jobs", CreatePrintJobRequest(configuration))
    }

    fun createUploadSession(
        shareId: String,
        printJobId: String,
        documentId: String,
        properties: UploadSessionProperties,
    ): String {
        val response: CreateUploadSessionResponse = postJson(
            "/print/shares/$shareId/jobs/$printJobId/documents/$documentId/createUploadSession",
            CreateUploadSessionRequest(properties)
        )
        return response.uploadUrl
    }

    fun uploadFile(uploadUrl: String, contents: ByteArray) {
        // Maximum chunk size per upload request
        val maxChunkSize = 10 * 1024 * 1024 // 10 Mi
        var offset = 0
        // Empty contents send no request at all. Chunks go strictly in order, and any failed chunk
        // stops the loop.
        while (offset < contents.size) {
            // Only the last chunk can be smaller than maxChunkSize.
            val chunkSize = min(contents.size - offset, maxChunkSize)
            val chunk = contents.sliceArray(offset until (offset + chunkSize))
            // Range ends are inclusive, hence the -1: a 25 MiB file gives "bytes
            // 0-10485759/26214400" first and "bytes 20971520-26214399/26214400" last.
            val contentRange = "bytes $offset-${offset + chunkSize - 1}/${contents.size}"
            // This is built without requestBuilder, so the upload URL gets no authorization
            // header.
            val request = Request.Builder()
                .url(uploadUrl)
                .header("content-length", chunkSize.toString())
                .header("content-range", contentRange)
                .put(chunk.toRequestBody(null, 0, chunk.size))
                .build()
            val response = CLIENT.newCall(request).execute()
            // The status code stays readable after close, so HttpError still gets it.
            response.close()
            if (!response.isSuccessful) {
                throw HttpError(response)
            }
            offset += chunkSize
        }
    }

    fun startPrintJob(shareId: String, printJobId: String) {
        postEmpty("/print/shares/$shareId/jobs/$printJobId/start")
    }

    fun getPrintJob(shareId: String, printJobId: String): PrintJob {
        return getJson("/print/shares/$shareId/jobs/$printJobId?\$expand=documents")
    }

    fun cancelPrintJob(shareId: String, printJobId: String) {
        postEmpty("/print/shares/$shareId/jobs/$printJobId/cancel")
    }
}
