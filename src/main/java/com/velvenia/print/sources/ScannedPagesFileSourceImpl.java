/*
 * Turns a stored scan into PDF bytes for printing. The constructor resolves the scan's page
 * collection once through the two repositories. Each fetchFile call then builds a PDF from those
 * pages with the given paper format and page selection, and reads the whole file into memory. No
 * file-system state is held between calls; only the resolved pages, format and selection are kept.
 */
package com.velvenia.print.sources;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.velvenia.print.Pages;
import com.velvenia.print.PaperFormat;
import com.velvenia.scan.pdffactory.PdfFactory;
import com.velvenia.scan.pdffactory.PdfFactoryImpl;
import com.velvenia.scan.repositories.ScanRepository;
import com.velvenia.scan.repositories.ScannedPagesRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import okio.ByteString;

public class ScannedPagesFileSourceImpl implements ScannedPagesFileSource {

    private final ScannedPagesRepository.ScannedPagesPath scannedPages;
    /**
     * Created directly rather than injected, so every instance uses PdfFactoryImpl whatever the
     * injector binds.
     */
    private final PdfFactory pdfFactory = new PdfFactoryImpl();
    private final PaperFormat paperFormat;
    private final Pages pages;

    /**
     * Blocks until the scan lookup future completes. Interruption or a failed lookup surfaces as a
     * RuntimeException from construction, so the factory call fails rather than fetchFile.
     */
    @Inject
    ScannedPagesFileSourceImpl(
            @Assisted UUID scanId,
            @Assisted PaperFormat paperFormat,
            @Assisted Pages pages,
            ScannedPagesRepository scannedPagesRepository,
            ScanRepository scanRepository) {
        this.paperFormat = paperFormat;
        this.pages = pages;
        try {
            this.scannedPages = scannedPagesRepository.getScannedPages(scanRepository.get(scanId).get());
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ByteString fetchFile() {
        // A new PDF is generated on every call, so repeated fetches repeat the full rendering
        // work.
        Path pdfPath = pdfFactory.createPdfFrom(scannedPages, paperFormat, pages);
        return ByteString.of(tryReadAllBytes(pdfPath));
    }

    private byte[] tryReadAllBytes(Path pdfFile) {
        try {
            return Files.readAllBytes(pdfFile);
        } catch (IOException e) {
            // Wrapped unchecked because fetchFile declares no checked exceptions; the cause keeps
            // the original IOException.
            throw new UncheckedIOException(e);
        }
    }
}
