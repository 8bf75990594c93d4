/*
 * Cuts a PDF into parts of at most a given number of pages, each saved as its own uncompressed
 * byte string, or returns the file unchanged as a single part. Both paths log the same split
 * summary with part page counts and byte sizes, and the scaling flag is passed through into the
 * result. One shared PDFBox Splitter serves all calls, and the split parts are closed in the
 * finally block once they have been saved.
 */
package com.velvenia.print.postprocessing;

import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.print.exception.PostprocessingException;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import okio.ByteString;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;

@Singleton
public class PdfSplitter {

    /**
     * documents stays null on the no-split path, so the finally block only closes parts that the
     * split actually produced.
     */
    public synchronized SplitFile split(ByteString file, PrintOptions options) {
        List<PDDocument> documents = null;

        // Load failures surface as "Failed to open PDF" from loadPDF; the IOException caught below
        // comes from splitting or from closing the loaded document.
        try (PDDocument pdf = loadPDF(file)) {
            Log.debug("Splitting pdf with %d pages into parts with max %d pages.", pdf.getNumberOfPages(), options.pagesPerPart);

            // A pagesPerPart of 0 disables splitting, and a file no longer than one part is also
            // kept whole.
            if (options.pagesPerPart == 0 || pdf.getNumberOfPages() <= options.pagesPerPart) {
                Log.debug("No splitting was done, file size = %d", file.size());

                List<Integer> partPages = List.of(pdf.getNumberOfPages());

                // The original bytes are reused as they are, so this path neither re-encodes nor
                // recompresses the file.
                SplitFile result = new SplitFile(
                        List.of(
                                new SplitFile.Part(file, pdf.getNumberOfPages())
                        ),
                        options.shouldScale
                );

                Log.info("document_split",
                    JsonKeyValuePair.kv("originalSizeBytes", file.size()),
                    JsonKeyValuePair.kv("documentId", options.documentId),
                    JsonKeyValuePair.kv("totalPages", pdf.getNumberOfPages()),
                    JsonKeyValuePair.kvInts("partPages", partPages),
                    JsonKeyValuePair.kvInts("partSizesBytes", result.parts().stream().map(p -> p.contents().size()).toList())
                );

                return result;
            } else {
                // The split size is set again on every call because the splitter field is shared;
                // for example, 10 pages with a part size of 4 give parts of 4, 4 and 2 pages.
                splitter.setSplitAtPage(options.pagesPerPart);

                documents = splitter.split(pdf);
                // Page counts are read before saving so that the log records exactly the parts
                // that were produced.
                List<Integer> partPages = documents.stream().map(PDDocument::getNumberOfPages).toList();

                SplitFile result = new SplitFile(
                    documents.stream()
                        .map(this::tryToSave)
                            .collect(Collectors.toList()),
                    options.shouldScale
                );

                Log.info("document_split",
                    JsonKeyValuePair.kv("originalSizeBytes", file.size()),
                    JsonKeyValuePair.kv("documentId", options.documentId),
                    JsonKeyValuePair.kv("totalPages", pdf.getNumberOfPages()),
                    JsonKeyValuePair.kvInts("partPages", partPages),
                    JsonKeyValuePair.kvInts("partSizesBytes", result.parts().stream().map(p -> p.contents().size()).toList())
                );

                return result;
            }
        } catch (IOException e) {
            throw new PostprocessingException("Failed to save PDF", e);
        } finally {
            if (documents != null) {
                documents.forEach(document -> {
                    try {
                        document.close();
                    } catch (IOException e) {
                        throw new PostprocessingException("Failed to close PDF", e);
                    }
                });
            }
        }
    }

    /**
     * Wraps open failures so that callers of split only ever see PostprocessingException.
     */
    private PDDocument loadPDF(ByteString file) {
        try {
            return Loader.loadPDF(file.toByteArray());
        } catch (IOException e) {
            throw new PostprocessingException("Failed to open PDF", e);
        }
    }

    /**
     * Records each part's page count together with its bytes, so downstream code need not parse
     * the PDF again.
     */
    private SplitFile.Part tryToSave(PDDocument pdf) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            pdf.save(outputStream, CompressParameters.NO_COMPRESSION);

            return new SplitFile.Part(ByteString.of(outputStream.toByteArray()), pdf.getNumberOfPages());
        } catch (IOException e) {
          throw new PostprocessingException("Failed to save PDF", e);
        }
    }

    /**
     * The split point is set on each call before this splitter is used; split is synchronized
     * because the splitter keeps each split's state.
     */
    private final Splitter splitter = new Splitter();
}
