package com.velvenia.envisionwarejqe

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Source
import java.io.IOException

/**
 * Port of the JQE server's HTTP interface, from ENVISIONWARE_JQE_PORT; the printer URI names only
 * the host, so an unset port means HTTP's default.
 */
private val PORT: Int = System.getenv("ENVISIONWARE_JQE_PORT")?.toInt() ?: 80

private val CLIENT = OkHttpClient()

private val JSON = Json { ignoreUnknownKeys = true }

private val JSON_TYPE = "application/json".toMediaType()

@Serializable
private data class SubmittedJob(val jobId: String)

/**
 * HTTP client of an EnvisionWare JQE server: prices and paper format of a printer family, and
 * document submission. Any failure, including a non-2xx answer, is an IOException.
 */
class EnvisionwareJqe(private val host: String) {

    /** GET /printer-families/{name}/price */
    fun getPrinterFamilyPriceInfo(printerFamilyName: String): PrinterFamilyPriceInfo =
        JSON.decodeFromString(get(printerFamilyName, "price"))

    /** GET /printer-families/{name}/format */
    fun getPrinterFamilyFormatInfo(printerFamilyName: String): PrinterFamilyFormatInfo =
        JSON.decodeFromString(get(printerFamilyName, "format"))

    /**
     * POST /jobs as multipart/form-data: part "settings" holds the JSON settings, part "document"
     * the document read from source. Returns the server's job id.
     */
    @Throws(IOException::class)
    fun submitDocument(settings: PrintJobSettings, source: Source): String {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("settings", null, JSON.encodeToString(settings).toRequestBody(JSON_TYPE))
            .addFormDataPart("document", "document", UploadRequestBody(source))
            .build()
        val request = Request.Builder().url(url("jobs").build()).post(body).build()
        return JSON.decodeFromString<SubmittedJob>(execute(request)).jobId
    }

    private fun get(printerFamilyName: String, info: String): String {
        val url = url("printer-families").addPathSegment(printerFamilyName).addPathSegment(info).build()
        return execute(Request.Builder().url(url).get().build())
    }

    private fun url(segment: String): HttpUrl.Builder =
        HttpUrl.Builder().scheme("http").host(host).port(PORT).addPathSegment(segment)

    private fun execute(request: Request): String =
        CLIENT.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("JQE server answered ${response.code} to ${request.method} ${request.url}: $body")
            }
            body
        }
}
