/*
 * Builds a PDF from a directory of scanned JPEG pages. Each call creates a fresh ActualFactory
 * holding that call's inputs. writeFile selects the pages, sizes the PDF page from the paper
 * format, and writes the result as scan.pdf in the scanned pages directory. Checked I/O failures
 * reach the caller as UncheckedIOException.
 */
package com.velvenia.scan.pdffactory;

import com.velvenia.pdf.JpegImage;
import com.velvenia.pdf.PaperSize;
import com.velvenia.pdf.PdfGenerator;
import com.velvenia.print.Pages;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.MediaSize;
import com.velvenia.scan.pages.ScannedPage;
import com.velvenia.scan.repositories.ScannedPagesRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okio.Buffer;

public final class PdfFactoryImpl implements PdfFactory {
    @Override
    public Path createPdfFrom(ScannedPagesRepository.ScannedPagesPath scannedPages, PaperFormat paperFormat, Pages pages) {
        try {
            return new ActualFactory(scannedPages, paperFormat, pages).writeFile();
        } catch (IOException ioException) {
            throw new UncheckedIOException(ioException);
        }
    }

    private static final class ActualFactory {
        /**
         * PDF points per millimetre (72 points per inch divided by 25.4 mm), used to convert the
         * media size.
         */
        private static final float POINT_PER_MILLIMETER = 2.83465f;
        private final ScannedPagesRepository.ScannedPagesPath scannedPages;
        private final PaperFormat paperFormat;
        private final Pages pages;

        public ActualFactory(ScannedPagesRepository.ScannedPagesPath scannedPages, PaperFormat paperFormat, Pages pages) {
            this.scannedPages = scannedPages;
            this.paperFormat = paperFormat;
            this.pages = pages;
        }

        public Path writeFile() throws IOException {
            List<JpegImage> jpegImages = generateListOfJpegs();
            byte[] pdf = PdfGenerator.generatePdf(jpegImages, getPaperSize());

            // Files.write with no options creates or truncates, so a scan.pdf already in the
            // directory is replaced.
            var out = scannedPages.getPath().resolve("scan.pdf");
            Files.write(out, pdf);

            return out;
        }

        private PaperSize getPaperSize() {
            MediaSize mediaSize = this.paperFormat.toIppMediaSize();
            // A 210 mm width becomes about 210 × 2.83465 = 595.28 points.
            return PdfGenerator.paperSize(
                    new BigDecimal(mediaSize.getWidth(MediaSize.Scale.MILLI_METRES) * POINT_PER_MILLIMETER),
                    new BigDecimal(mediaSize.getHeight(MediaSize.Scale.MILLI_METRES) * POINT_PER_MILLIMETER)
            );
        }

        private List<JpegImage> generateListOfJpegs() {
            List<ScannedPage> scannedPages = this.scannedPages.getScannedPages();
            // Page ranges are 1-based and inclusive, while the list is 0-based, so a range 2–3
            // yields indices 1 and 2. Pages come out in range order, and a page named by two
            // ranges appears twice.
            IntStream allPages = this.pages.asRanges()
                    .stream()
                    .flatMapToInt(pageRange -> IntStream.rangeClosed(pageRange.start - 1, pageRange.end - 1));

            // An index beyond the stored pages makes List.get throw IndexOutOfBoundsException,
            // which aborts the whole PDF.
            return allPages
                    .mapToObj(scannedPages::get)
                    .map(this::toJpegImage)
                    .collect(Collectors.toList());
        }

        private JpegImage toJpegImage(ScannedPage scannedPage) {
            try (Buffer buffer = scannedPage.toBuffer();
                 InputStream inputStream = buffer.inputStream()) {
                return PdfGenerator.jpegImage(inputStream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
