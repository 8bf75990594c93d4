/*
 * Builds a multi-copy PDF by appending the source document to a copy of itself, adding a blank
 * page between copies when duplex printing would otherwise start a copy on the back of the
 * previous copy's last sheet. It returns the result together with its page count, and any
 * IOException is rethrown as PostprocessingException.
 */
package com.velvenia.print.postprocessing;

import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.print.exception.PostprocessingException;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okio.ByteString;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

@Singleton
public class PdfDuplicator {

    private final PDFMergerUtility merger = new PDFMergerUtility();

    /**
     * With copies of 1 or less the loop never runs, and the output is just the original re-saved
     * without compression.
     */
    public Result duplicate(ByteString document, int copies, boolean duplex) {
        try (PDDocument pdf = Loader.loadPDF(document.toByteArray())) {
            // An odd page count in duplex mode means each copy after the first needs one padding
            // page so that it starts on a new sheet.
            boolean needBlankPages = duplex && pdf.getNumberOfPages() % 2 == 1;
            // The padding page takes the size of the last page, so it matches the sheet it
            // follows.
            PDRectangle mediaBox = pdf.getPage(pdf.getNumberOfPages() - 1).getMediaBox();

            // A second, separate load is the target that grows, while pdf stays unchanged as the
            // source; each append therefore adds exactly one original copy, and pdf's page count
            // stays correct for the log.
            try (PDDocument duplicated = Loader.loadPDF(document.toByteArray())) {
                // Starts at 1 because duplicated already holds the first copy; for example, 3
                // copies of a 3-page duplex file give 3 + 1 + 3 + 1 + 3 = 11 pages, with no
                // padding after the last copy.
                for (int i = 1; i < copies; i++) {
                    if (needBlankPages) {
                        duplicated.addPage(new PDPage(mediaBox));
                    }

                    merger.appendDocument(duplicated, pdf);
                }

                int pages = duplicated.getNumberOfPages();

                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    // Saving drops any encryption from the source, so the merged output can be
                    // written and read without a password.
                    duplicated.setAllSecurityToBeRemoved(true);
                    duplicated.save(outputStream, CompressParameters.NO_COMPRESSION);

                    Log.info("document_duplicated",
                        JsonKeyValuePair.kv("copies", copies),
                        JsonKeyValuePair.kv("duplex", duplex),
                        JsonKeyValuePair.kv("originalPages", pdf.getNumberOfPages()),
                        JsonKeyValuePair.kv("newPages", pages)
                    );

                    return new Result(ByteString.of(outputStream.toByteArray()), pages);
                }
            }
        } catch (IOException e) {
            throw new PostprocessingException("Failed to duplicate PDF", e);
        }
    }

  public record Result(ByteString contents, int pages) {}
}
