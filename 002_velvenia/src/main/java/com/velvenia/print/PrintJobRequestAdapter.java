package com.velvenia.print;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.PrinterCapabilityRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.service.SensitiveDataService;
import com.velvenia.print.media.ByteStringMedia;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.PrintJobRequest;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.models.Scaling;
import com.velvenia.print.postprocessing.PdfDuplicator;
import com.velvenia.print.postprocessing.model.SplitFile;

import okio.ByteString;

import org.jspecify.annotations.Nullable;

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

    /**
     * Builds the request for one split part; copies from the settings override the ticket.
     */
    public PrintJobRequestWithMedia adaptDocument(
            Document document,
            SplitFile.Part part,
            boolean shouldScale,
            String username,
            boolean copyPdfPages,
            @Nullable DocumentSettings documentSettings
    ) {
        ByteString contents = part.contents();
        int pages = part.pages();
        int copies = document.getCopies(documentSettings);

        // With copyPdfPages and copies other than 1, the copies go into the PDF itself and the
        // printer is asked for one copy. Example: copies 3 becomes a duplicated PDF with copies 1
        // in the request.
        if (copies != 1 && copyPdfPages) {
            // The flag tells the duplicator whether the output will be printed two-sided.
            PdfDuplicator.Result result = pdfDuplicator.duplicate(part.contents(), copies, !document.duplex().equals(Duplex.DUPLEX_NONE));
            contents = result.contents();
            pages = result.pages();
            copies = 1;
        }

        // The same media object is returned next to the request.
        ByteStringMedia media = new ByteStringMedia(contents);

        PrintJobRequest request = PrintJobRequest.builder()
                .withName(getDocumentTitle(document))
                .withUsername(username)
                .withMedia(media)
                .withSettings(adaptSettings(document, (pages), shouldScale, copies))
                .build();
        return new PrintJobRequestWithMedia(request, media);
    }

    /**
     * When a sensitive-data id is present, the fetched title replaces the ticket title.
     */
    private String getDocumentTitle(Document document) {
        String originalTitleSensitiveDataId = document.originalTitleSensitiveDataId();
        if (originalTitleSensitiveDataId == null) {
            return document.title();
        }

        return sensitiveDataService.fetchString(originalTitleSensitiveDataId, SensitiveDataService.Type.DOCUMENT_TITLE);
    }

    private PrintJobRequest.Settings adaptSettings(Document document, int pages, boolean shouldScale, int copies) {
        return PrintJobRequest.Settings.builder()
                .withCopies(copies)
                .withPaperFormat(document.paperFormat())
                .withMargins(document.margins())
                .withColor(document.color())
                .withDuplex(document.duplex())
                .withScaling(setScaling(document, shouldScale))
                .withTotalPages(pages)
                .build();
    }

    /**
     * The device and its printer for this document must exist, or orElseThrow throws; shouldScale
     * false asks for Scaling.NONE.
     */
    private Scaling setScaling(Document document, boolean shouldScale) {
        Scaling scaling = document.scaling();

        PhysicalDevice device = deviceRegistry.getDevices().getDeviceById(document.deviceId()).orElseThrow();
        Printer printer = device.getPrinterForDocument(document).orElseThrow();
        PrinterCapabilities capabilities = getCapabilities(printer);

        if (!shouldScale) {
            return ignoreIfNotSupported(Scaling.NONE, capabilities);
        }

        return ignoreIfNotSupported(scaling, capabilities);
    }

    private PrinterCapabilities getCapabilities(Printer printer) {
        return capabilityRegistry.getPrinterCapabilities(printer);
    }

    /**
     * An unsupported mode, or unknown capabilities, falls back to Scaling.IGNORE.
     */
    private Scaling ignoreIfNotSupported(Scaling scaling, PrinterCapabilities capabilities) {
        return isScalingModeSupported(scaling, capabilities) ? scaling : Scaling.IGNORE;
    }

    private boolean isScalingModeSupported(Scaling scaling, PrinterCapabilities capabilities) {
        return capabilities != null && capabilities.scalingModesSupported().contains(scaling);
    }
}
