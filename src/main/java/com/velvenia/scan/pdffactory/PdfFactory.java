/*
 * Turns stored scanned pages into a PDF file for a paper format and page selection, returning its
 * path.
 */
package com.velvenia.scan.pdffactory;

import com.velvenia.print.Pages;
import com.velvenia.print.PaperFormat;
import com.velvenia.scan.repositories.ScannedPagesRepository;

import java.nio.file.Path;

public interface PdfFactory {
    Path createPdfFrom(ScannedPagesRepository.ScannedPagesPath scannedPages, PaperFormat paperFormat, Pages pages);
}
