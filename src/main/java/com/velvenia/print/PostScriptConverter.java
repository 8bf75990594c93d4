/*
 * Converts a print job's media to PostScript by copying its contents to a temporary file, running
 * the shared Ghostscript instance on it with the chosen paper size, grayscale flag and a
 * five-minute timeout, and wrapping the output file as new media. The input copy is always removed
 * once Ghostscript returns or fails, while the output file is left for the returned media.
 */
package com.velvenia.print;

import com.velvenia.environment.Environment;
import com.velvenia.friendly_ghostscript.ghostscript.GhostScript;
import com.velvenia.friendly_ghostscript.ghostscript.arguments.Device;
import com.velvenia.friendly_ghostscript.ghostscript.arguments.PaperSize;
import com.velvenia.friendly_ghostscript.util.TempFilePath;
import com.velvenia.print.media.MediaWithData;
import com.velvenia.print.media.TempFileMedia;
import com.velvenia.print.models.Media;
import com.velvenia.print.models.MimeType;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class PostScriptConverter {

    private static final long GHOSTSCRIPT_TIMEOUT_SECONDS = 300;

    private static final String EXECUTABLE = Environment.GHOSTSCRIPT_EXECUTABLE;

    /**
     * One instance, built from the executable path resolved by Environment, serves every
     * conversion.
     */
    private static final GhostScript GHOSTSCRIPT = new GhostScript(EXECUTABLE, null);

    public static MediaWithData convertMediaToPostScript(
        Media media, PaperFormat paperFormat, boolean grayscale
    ) throws IOException {
        Path tempFile = writeToTempFile(media.getContents());
        try {
            TempFilePath document = GHOSTSCRIPT.process(
                    tempFile, Device.POSTSCRIPT, paperSize(paperFormat),
                    null, grayscale, GHOSTSCRIPT_TIMEOUT_SECONDS
            );
            return new TempFileMedia(document.getPath(), MimeType.POSTSCRIPT);
        } finally {
            // Runs on success and failure alike; the Ghostscript output is not deleted here, since
            // the returned media points at it.
            Files.deleteIfExists(tempFile);
        }
    }

    private static PaperSize paperSize(PaperFormat paperFormat) {
        // Maps each PaperFormat constant to the Ghostscript constant of the same name.
        return switch (paperFormat) {
            case A4 -> PaperSize.A4;
            case A3 -> PaperSize.A3;
            case LETTER -> PaperSize.LETTER;
            case LEGAL -> PaperSize.LEGAL;
            case LEDGER -> PaperSize.LEDGER;
        };
    }

    /**
     * The input stream is read to its end but not closed here.
     */
    private static Path writeToTempFile(InputStream inputStream) throws IOException {
        var temp = Files.createTempFile("velvenia_", "_ghostscript");

        try (var outputStream = new BufferedOutputStream(new FileOutputStream(temp.toFile()))) {
            inputStream.transferTo(outputStream);
            return temp;
        } catch (Throwable t) {
            // A partly written file is removed before the error is rethrown, so the caller only
            // gets a path on full success.
            Files.deleteIfExists(temp);
            throw t;
        }
    }

}
