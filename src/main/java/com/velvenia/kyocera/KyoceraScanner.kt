/*
 * Adapts the generic Scanner interface to a device at baseUrl through one Api instance that every
 * method uses. Creating a job opens a session, sends a full-color JPEG start request built from
 * the settings, and returns a job whose id is that session id. Callers then pass the job to
 * getImageIterator to read pages and to deleteJob to close the session.
 */
package com.velvenia.kyocera

import com.velvenia.scanner.InputSource
import com.velvenia.scanner.PaperFormat
import com.velvenia.scanner.ScanJob
import com.velvenia.scanner.ScanSettings
import com.velvenia.scanner.Scanner
import com.velvenia.scanner.ScannerCapabilities
import com.velvenia.scanner.ScannerException
import com.velvenia.utils.AutoCloseableIterator
import java.io.InputStream

class KyoceraScanner(private val baseUrl: String) : Scanner {

    private val api = Api(baseUrl)

    override fun getCapabilities(): ScannerCapabilities {
        // The model name is fetched once here, so the returned lambda reports this value rather
        // than querying the device again.
        val modelName = api.modelName
        return ScannerCapabilities(
            fun() = modelName,
        )
    }

    override fun deleteJob(job: ScanJob?) {
        val operationId = job!!.id()
        api.closeSession(operationId!!)
    }

    override fun createScanJob(settings: ScanSettings?): ScanJob {
        // Only JPEG output is accepted, and any other format fails before a session is opened.
        if (settings!!.fileFormat != com.velvenia.scanner.FileFormat.JPEG) {
            throw ScannerException("Unsupported file format: ${settings.fileFormat}")
        }

        val operationId = api.openSession()
        try {
            val (size, orientation) = convertSizeAndOrientation(settings.paperFormat, settings.orientation)
            api.startScan(
                StartScanRequest(
                    operationId,
                    ScanImageConfiguration(
                        Color.FULL_COLOR,
                        convertResolution(settings.resolution),
                        convertDuplex(settings.inputSource),
                        convertBinding(settings.inputSource),
                    ),
                    OriginalConfiguration(
                        ImageMode.TEXT_AND_PHOTO,
                        size,
                        orientation,
                        convertPlacement(settings.inputSource),
                    ),
                    OutputImageConfiguration(
                        FileFormat.JPEG,
                    ),
                )
            )
        } catch (error: Throwable) {
            // Closing the session undoes openSession, and a failure while closing is attached to
            // the original error instead of replacing it.
            runCatching { api.closeSession(operationId) }.exceptionOrNull()?.let(error::addSuppressed)
            throw error
        }
        return ScanJob { operationId }
    }

    override fun getImageIterator(job: ScanJob?): AutoCloseableIterator<InputStream> {
        val operationId = job!!.id()
        return KyoceraJpegIterator(api, operationId!!)
    }
}
