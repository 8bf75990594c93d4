/*
 * Static helpers wrap raw bytes and point sizes in records. generatePdf uses PDFBox to put each
 * JPEG on its own page and saves the whole document into a byte array.
 */
package com.velvenia.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Builds a PDF with one page per JPEG, every page of the same paper size. Each image is scaled to
 * fit its page, keeping its aspect ratio, and centred.
 */
public final class PdfGenerator {
    private PdfGenerator() {}

    public static PaperSize paperSize(BigDecimal widthInPoints, BigDecimal heightInPoints) {
        return new PaperSize(widthInPoints, heightInPoints);
    }

    public static JpegImage jpegImage(InputStream inputStream) throws IOException {
        return new JpegImage(inputStream.readAllBytes());
    }

    public static byte[] generatePdf(List<JpegImage> images, PaperSize paperSize) throws IOException {
        // Converted to float once, since PDFBox takes page sizes and positions as float points.
        float pageWidth = paperSize.width().floatValue();
        float pageHeight = paperSize.height().floatValue();
        try (var document = new PDDocument(); var out = new ByteArrayOutputStream()) {
            for (JpegImage jpeg : images) {
                // An empty image list gives a document with no pages.
                var page = new PDPage(new PDRectangle(pageWidth, pageHeight));
                document.addPage(page);
                // The JPEG bytes are embedded without re-encoding.
                PDImageXObject image = JPEGFactory.createFromByteArray(document, jpeg.bytes());
                // The smaller ratio makes the image fit both ways. A 2480x3508 image on a 595x842
                // page gives min(0.23992, 0.24002), so it spans the full width and about 841.6
                // points of height.
                float scale = Math.min(pageWidth / image.getWidth(), pageHeight / image.getHeight());
                float width = image.getWidth() * scale;
                float height = image.getHeight() * scale;
                try (var content = new PDPageContentStream(document, page)) {
                    // Each offset is half the unused width or height, which centres the image.
                    content.drawImage(image, (pageWidth - width) / 2, (pageHeight - height) / 2, width, height);
                }
            }
            // Saved inside the try, because the document must not be closed before it is written.
            document.save(out);
            return out.toByteArray();
        }
    }
}
