/*
 * Turns one part of a parsed Document into a PrintJobRequest plus the media it prints. Copies are
 * resolved from the document and its settings, and may be folded into the PDF itself when
 * copyPdfPages is set. The content may be converted to PostScript and relabeled with a different
 * IPP format. The title may be fetched from SensitiveDataService. Scaling is checked against the
 * target printer's capabilities and replaced by IGNORE when the printer does not support it.
 */
package com.velvenia.print;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.PrinterCapabilityRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.service.SensitiveDataService;
import com.velvenia.logging.Log;
import com.velvenia.print.media.ByteStringMedia;
import com.velvenia.print.media.CustomMimeTypeMedia;
import com.velvenia.print.media.MediaWithData;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.MimeType;
import com.velvenia.print.models.PrintJobRequest;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.models.Scaling;
import com.velvenia.print.postprocessing.PdfDuplicator;
import com.velvenia.print.postprocessing.model.SplitFile;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

import okio.ByteString;

@Singleton
public final class PrintJobRequestAdapter {

    private final PrinterCapabilityRegistry capabilityRegistry;
    private final DeviceRegistry deviceRegistry;
    private final SensitiveDataService sensitiveDataService;
    private final PdfDuplicator pdfDuplicator;

    @Inject
    public PrintJobRequestAdapter(
        PrinterCapabilityRegistry capabilityRegistry,
        DeviceRegistry deviceRegistry,
        SensitiveDataService sensitiveDataService,
        PdfDuplicator pdfDuplicator
    ) {
        this.capabilityRegistry = capabilityRegistry;
        this.deviceRegistry = deviceRegistry;
        this.sensitiveDataService = sensitiveDataService;
        this.pdfDuplicator = pdfDuplicator;
    }

    public PrintJobRequestWithMedia adaptDocument(
            Document document,
            SplitFile.Part part,
            boolean shouldScale,
            MimeType mimeType,
            MimeType ippDocumentFormatOverride,
            String username,
            boolean copyPdfPages,
            @Nullable DocumentSettings documentSettings
    ) {
        Log.debug("Print job mime type: %s", mimeType);

        var contents = part.contents();
        int pages = part.pages();
        int copies = document.getCopies(documentSettings);

        // With 3 copies and copyPdfPages set, the duplicator produces one file holding the 3
        // copies and reports its new page count, and copies drops to 1 so the printer does not
        // multiply them again. Whether the document prints duplex is passed to the duplicator.
        if (copies != 1 && copyPdfPages) {
            var result = pdfDuplicator.duplicate(part.contents(), copies, !document.duplex().equals(Duplex.DUPLEX_NONE));
            contents = result.contents();
            pages = result.pages();
            copies = 1;
        }

        // Uses the possibly duplicated contents, so conversion and relabeling apply to the final
        // bytes.
        var media = adaptMedia(document, contents, mimeType, ippDocumentFormatOverride, document.paperFormat());

        var request = PrintJobRequest.builder()
                .withName(getDocumentTitle(document))
                .withUsername(username)
                .withMedia(media)
                .withSettings(adaptSettings(document, pages, shouldScale, copies))
                .build();

        // The media is returned with the request so the caller can still reach the adapted data.
        return new PrintJobRequestWithMedia(request, media);
    }

    private String getDocumentTitle(Document document) {
        final String originalTitleSensitiveDataId = document.originalTitleSensitiveDataId();

        // Without a sensitive-data id the plain title is used. Otherwise the real title is fetched
        // from SensitiveDataService.
        if (originalTitleSensitiveDataId == null) {
            return document.title();
        }

        return this.sensitiveDataService.fetchString(originalTitleSensitiveDataId, SensitiveDataService.Type.DOCUMENT_TITLE);
    }

    private PrintJobRequest.Settings adaptSettings(Document document, int pages, boolean shouldScale, int copies) {
        return PrintJobRequest.Settings.builder()
                .withCopies(copies)
                .withPaperFormat(document.paperFormat())
                .withMargins(document.margins())
                .withColor(document.color())
                .withDuplex(document.duplex())
                .withScaling(getScaling(document, shouldScale))
                .withTotalPages(pages)
                .build();
    }

    private Scaling getScaling(Document document, boolean shouldScale) {
        Scaling scaling = document.scaling();
        // The device and its printer for this document must exist, or NoSuchElementException is
        // thrown. The lookup runs even when shouldScale is false.
        PhysicalDevice device = deviceRegistry.getDevices().getDeviceById(document.deviceId()).orElseThrow();
        Printer printer = device.getPrinterForDocument(document).orElseThrow();

        var capabilities = getCapabilities(printer);

        // When scaling is off, NONE is requested whatever the document asks for, still subject to
        // printer support.
        if (!shouldScale) {
            return ignoreIfNotSupported(Scaling.NONE, capabilities);
        }

        return ignoreIfNotSupported(scaling, capabilities);
    }

    private PrinterCapabilities getCapabilities(Printer printer) {
        return capabilityRegistry.getPrinterCapabilities(printer);
    }

    /**
     * For example, a document asking for FILL on a printer that lists only NONE gets IGNORE.
     */
    private Scaling ignoreIfNotSupported(Scaling scaling, PrinterCapabilities capabilities) {
        return isScalingModeSupported(scaling, capabilities)
                ? scaling
                : Scaling.IGNORE;
    }

    private boolean isScalingModeSupported(Scaling scaling, PrinterCapabilities capabilities) {
        // Null capabilities count as unsupporting every mode, so any scaling becomes IGNORE.
        return capabilities != null && capabilities.scalingModesSupported().contains(scaling);
    }

    private MediaWithData adaptMedia(
            Document document, ByteString content, MimeType mimeType, MimeType ippDocumentFormatOverride, PaperFormat paperFormat
    ) {

        MediaWithData media = new ByteStringMedia(content);

        // Only POSTSCRIPT output is converted. Monochrome documents are converted in grayscale,
        // and an IOException becomes an unchecked RuntimeException.
        if (mimeType == MimeType.POSTSCRIPT) {
            try {
                Log.debug("Converting document to PostScript: %s", document.documentId());
                boolean grayscale = document.color() == Color.STANDARD_MONOCHROME;
                media = PostScriptConverter.convertMediaToPostScript(media, paperFormat, grayscale);
            } catch (IOException exception) {
                throw new RuntimeException("Failed to convert document to PostScript", exception);
            }
        }

        // Relabels the media only when an override is given and differs from the target type. A
        // null override, or one equal to mimeType, leaves the media unchanged.
        if (ippDocumentFormatOverride != null && mimeType != ippDocumentFormatOverride) {
            Log.debug("Overriding IPP document format: %s for document: %s", ippDocumentFormatOverride, document.documentId());
            media = new CustomMimeTypeMedia(ippDocumentFormatOverride, media);
        }

        return media;
    }

}
