package com.velvenia.friendly_ghostscript.ghostscript

import com.velvenia.friendly_ghostscript.exceptions.GhostScriptException
import com.velvenia.friendly_ghostscript.ghostscript.arguments.Argument
import com.velvenia.friendly_ghostscript.ghostscript.arguments.ColorConversionStrategy
import com.velvenia.friendly_ghostscript.ghostscript.arguments.CompatibilityLevel
import com.velvenia.friendly_ghostscript.ghostscript.arguments.Copies
import com.velvenia.friendly_ghostscript.ghostscript.arguments.Device
import com.velvenia.friendly_ghostscript.ghostscript.arguments.HEADLESS_MODE_ARGS
import com.velvenia.friendly_ghostscript.ghostscript.arguments.NO_CANCEL
import com.velvenia.friendly_ghostscript.ghostscript.arguments.OutputFile
import com.velvenia.friendly_ghostscript.ghostscript.arguments.PDF_PROCESSING_ARGS
import com.velvenia.friendly_ghostscript.ghostscript.arguments.PaperSize
import com.velvenia.friendly_ghostscript.ghostscript.arguments.ProcessColorModel
import com.velvenia.friendly_ghostscript.util.TempFilePath
import com.velvenia.friendly_ghostscript.util.closeOnException

import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.absolutePathString
import kotlin.io.path.createTempDirectory

/**
 * Runs Ghostscript as a child process. When auxiliaryDirectory is set it is passed as an -I search
 * path, ahead of every other argument.
 */
class GhostScript internal constructor(
    private var executable: String,
    private val auxiliaryDirectory: String?
) {

    /**
     * Fetches the version of the GhostScript executable
     */
    fun version(): String {
        val arguments = buildGhostScriptCommand("--version")
        val process = ProcessBuilder(*arguments).redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE).start()
        // Trimming drops the trailing newline so callers get only the version text.
        return awaitProcess(process, DEFAULT_TIMEOUT_SECONDS).trim()
    }

    /**
     * Processes a PDF according to a device
     *
     * @param path The path to the PDF (Not the file!)
     * @param device One of the supported print devices, see [Device]
     * @param paperSize The optinal paper size to scale the PDF with
     * @param pdfVersion The optional PDF version, ex. '1.7' or '1.4'
     * @param grayscale If this is true the PDF will only contain grayscale
     * @param timeoutSeconds The timeout of the GhostScript process after which the process will be force killed and an [InterruptedException] is thrown
     */
    fun process(
        path: Path,
        device: Device,
        paperSize: PaperSize? = null,
        pdfVersion: String? = null,
        grayscale: Boolean = false,
        timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS
    ): TempFilePath {
        val outputFilePath = TempFilePath()

        // A null pdfVersion adds no compatibility argument, because filterNotNull drops it below.
        val finalPdfVersion = pdfVersion?.let { CompatibilityLevel(it) }
        val finalGrayScaleMode = if (grayscale) GRAYSCALE_ARGS else arrayOf()

        // Close the output file if anything below throws, so the temp file is not left behind
        outputFilePath.closeOnException {
            // Ghostscript runs with the output file's directory as its working directory.
            val cwd = outputFilePath.path.parent
            // Order matters: execute appends the input path after all of these, so every switch
            // applies to it. Absent optional arguments are dropped and the rest keep their order.
            execute(
                path, cwd, filterNotNull(
                    *HEADLESS_MODE_ARGS,
                    device,
                    *PDF_PROCESSING_ARGS,
                    paperSize,
                    finalPdfVersion,
                    *finalGrayScaleMode,
                    OutputFile("${outputFilePath.path.fileName}")
                ), timeoutSeconds
            )
        }

        return outputFilePath
    }

    /**
     * Sends a document to the specified Windows printer for printing.
     *
     * @param path The path to the PDF (Not the file!)
     * @param queueName The queue (printer) to print the document to
     * @param paperSize The paper size to scale the PDF with
     * @param copies The amount of copies to be printed
     * @param timeoutSeconds The timeout of the GhostScript process after which the process will be force killed and an [InterruptedException] is thrown
     */
    fun windowsPrint(
        path: Path,
        queueName: String,
        paperSize: PaperSize,
        copies: Int,
        timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS,
    ) {
        val device = Device.WINDOWS_PRINT
        // the `%printer%` prefix will instruct GhostScript to print to that queue via the output device flag.
        execute(
            path,
            args = filterNotNull(
                *HEADLESS_MODE_ARGS,
                NO_CANCEL,
                Copies(copies),
                device,
                *PDF_PROCESSING_ARGS,
                paperSize,
                OutputFile("%printer%$queueName")
            ),
            timeoutSeconds = timeoutSeconds
        )
    }

    private fun execute(
        path: Path,
        directory: Path? = null,
        args: Array<Argument> = arrayOf(),
        timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS
    ): String {
        // GhostScript gets its own temporary directory via TMPDIR
        val tmpdir = createTempDirectory()
        try {
            // The input path goes last because Ghostscript applies switches only to files that
            // follow them.
            val arguments =
                buildGhostScriptCommand(*args.map { it.toString() }.toTypedArray(), path.toString())

            val processBuilder = ProcessBuilder(*arguments)
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
            // Without a directory the child inherits the JVM's working directory.
            if (directory !== null) {
                processBuilder.directory(directory.toFile())
            }
            val environment = processBuilder.environment()
            // Only TMPDIR is overridden, and the rest of the parent environment is inherited.
            environment.putAll(mapOf("TMPDIR" to tmpdir.absolutePathString()))

            val ghostScriptProcess = processBuilder.start()
            return awaitProcess(ghostScriptProcess, timeoutSeconds)

        } finally {
            // ensure we always clean up our temp directory
            tmpdir.toFile().deleteRecursively()
        }
    }

    private fun awaitProcess(process: Process, timeoutSeconds: Long): String {
        // Both pipes are drained while the process runs, so a full pipe cannot block it.
        val output = CompletableFuture.supplyAsync({ process.inputReader().readText() }) { thread(block = it::run) }
        val error = CompletableFuture.supplyAsync({ process.errorReader().readText() }) { thread(block = it::run) }
        // On timeout the process is killed and the call fails with InterruptedException instead of
        // returning partial output.
        val terminated = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (!terminated) {
            process.destroyForcibly()
            throw InterruptedException("Process didn't terminate within $timeoutSeconds seconds.")
        }
        val exitCode = process.exitValue()
        // Stderr is read before the exit-code check, so both failure paths carry Ghostscript's
        // message.
        val errorMsg = error.get()

        if (exitCode != 0) throw GhostScriptException(exitCode, errorMsg)

        // fail on known critical errors even when the exit code is 0
        if (this.isCriticalGhostscriptError(errorMsg))
            throw GhostScriptException(exitCode, errorMsg)

        return output.get()
    }

    private fun isCriticalGhostscriptError(error: String): Boolean {
        for (criticalError in CRITICAL_ERRORS) {
            // This is a case-sensitive substring match, and any one listed message is enough.
            if (error.contains(criticalError)) return true
        }
        return false
    }

    private fun buildGhostScriptCommand(vararg args: String): Array<String> {
        // The -I path sits right after the executable so it precedes every switch and the input
        // file.
        return if (this.auxiliaryDirectory === null) {
            arrayOf(executable) + args
        } else {
            arrayOf(executable, "-I$auxiliaryDirectory") + args
        }
    }

    /**
     * Drops omitted optional arguments while keeping the remaining order.
     */
    private fun filterNotNull(vararg args: Argument?): Array<Argument> {
        return args.filterNotNull().toTypedArray()
    }

    private companion object {
        private val CRITICAL_ERRORS = arrayOf("This file requires a password for access.")
        private val GRAYSCALE_ARGS = arrayOf<Argument>(ProcessColorModel("DeviceGray"), ColorConversionStrategy("Gray"))
        /**
         * Used by version and as the default for process and windowsPrint.
         */
        private const val DEFAULT_TIMEOUT_SECONDS: Long = 60
    }
}
