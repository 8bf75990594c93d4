package com.velvenia.print.postprocessing;

import com.google.inject.Singleton;
import com.velvenia.logging.Log;
import com.velvenia.print.PageRange;
import com.velvenia.print.exception.PostprocessingException;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;

@Singleton
public class PdfPageExtractor {

    private final PDFMergerUtility merger = new PDFMergerUtility();

  /**
   * Builds a new PDF holding the pages of each range in list order, so overlapping or repeated
   * ranges repeat pages; for example, ranges 2–3 then 1–1 of a five-page file give pages 2, 3, 1.
   * An empty range list saves an empty document.
   */
  public ByteString extract(ByteString file, List<PageRange> pageRanges) {
    List<PDDocument> extractedParts = new ArrayList<>();

    try (
        PDDocument source = Loader.loadPDF(file.toByteArray());
        PDDocument result = new PDDocument()
    ) {
      int originalPages = source.getNumberOfPages();

      for (PageRange range : pageRanges) {
        // A new Splitter for each range, configured by the range's start and end pages, which are
        // 1-based in PDFBox.
        Splitter splitter = new Splitter();

        splitter.setStartPage(range.start);
        splitter.setEndPage(range.end);
        // Splitting every getNumberOfPages() pages means only the first part is appended, and any
        // further parts are still collected so that they are closed.
        splitter.setSplitAtPage(range.getNumberOfPages());

        List<PDDocument> parts = splitter.split(source);
        extractedParts.addAll(parts);

        // A range that produces no parts contributes nothing to the result.
        if (!parts.isEmpty()) {
          merger.appendDocument(result, parts.get(0));
        }
      }

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      result.save(outputStream, CompressParameters.NO_COMPRESSION);

      Log.info("pages_extracted",
          JsonKeyValuePair.kv("originalPages", originalPages),
          JsonKeyValuePair.kv("extractedPages", result.getNumberOfPages())
      );

      return ByteString.of(outputStream.toByteArray());
    } catch (IOException e) {
      throw new PostprocessingException("Failed to extract pages from PDF", e);
    } finally {
      // The split parts are closed only after the result has been saved, since the merged pages
      // were taken from them.
      extractedParts.forEach(doc -> {
        try {
          doc.close();
        } catch (IOException e) {
          throw new PostprocessingException("Failed to close PDF", e);
        }
      });
    }
  }

}
