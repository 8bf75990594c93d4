/*
 * Prints PDF requests on one named printer through the javax.print service API. The constructor
 * resolves exactly one print service by name and rejects zero or several matches. Each submit
 * reads the request media fully into memory as a PDFBox document and draws a random UUID for the
 * job. It then builds attributes with that UUID embedded in the job name and sends a LegacyDoc to
 * a fresh print job. Checked PrintExceptions surface as OperationFailedException, and the returned
 * PrintJob carries the same UUID.
 */
package com.velvenia.print.legacy.print;

import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.legacy.exceptions.AmbiguousPrinterNameException;
import com.velvenia.print.legacy.exceptions.DocumentUnableToLoadException;
import com.velvenia.print.legacy.exceptions.LegacyClientException;
import com.velvenia.print.legacy.exceptions.PrinterNotFoundException;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobRequest;

import java.io.IOException;
import java.util.UUID;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;

public final class PrintingService {
    private final PrintService printService;

    public PrintingService(String printerName) throws LegacyClientException {
        this.printService = findPrintService(printerName);
    }

    private PrintService findPrintService(String printerName) throws LegacyClientException {
        var attributeSet = new HashPrintServiceAttributeSet();
        // A null locale makes the printer name use the default locale.
        attributeSet.add(new PrinterName(printerName, null));

        var printServices = PrintServiceLookup.lookupPrintServices(null, attributeSet);
        ensureUnambiguous(printerName, printServices);

        // Index 0 is safe because ensureUnambiguous has already required exactly one match.
        return printServices[0];
    }

    private void ensureUnambiguous(String printerName, PrintService[] printServices) throws LegacyClientException {
        if (printServices.length == 0) {
            throw new PrinterNotFoundException(printerName);
        }
        if (printServices.length > 1) {
            throw new AmbiguousPrinterNameException(printerName, printServices.length);
        }
    }

    public PrintJob submit(PrintJobRequest jobRequest) throws OperationFailedException {
        try {
            return trySubmit(jobRequest);
        } catch (PrintException printException) {
            throw new OperationFailedException(printException);
        }
    }

    private PrintJob trySubmit(PrintJobRequest jobRequest) throws PrintException {
        var media = jobRequest.media;
        // The nested resources close the document before the stream. An IOException from reading,
        // loading or closing is reported as DocumentUnableToLoadException.
        try (var mediaStream = media.getContents()) {
            try (var pdf = Loader.loadPDF(mediaStream.readAllBytes())) {
                // The cache is replaced before printing starts, so rendering during the print call
                // never keeps XObjects between lookups.
                pdf.setResourceCache(new NoImageResourceCache());
                return submitPdf(pdf, jobRequest);
            }
        } catch (IOException exception) {
            throw new DocumentUnableToLoadException(exception);
        }
    }

    private PrintJob submitPdf(PDDocument pdf, PrintJobRequest jobRequest) throws PrintException {
        var id = createId();
        var attributes = Attributes.fromRequest(id, jobRequest);

        var document = new LegacyDoc(
                pdf,
                attributes.getDocumentAttributes()
        );

        // The PrintJob below is only returned if print completes without throwing.
        printService.createPrintJob().print(document, attributes.getPrintAttributes());

        return new PrintJob(id);
    }

    private String createId() {
        return UUID.randomUUID().toString();
    }

    // Keeps image XObjects out of the cache
    private static final class NoImageResourceCache extends DefaultResourceCache {
        /**
         * Because this override of put does nothing, every XObject, not only images, is loaded
         * again on each lookup.
         */
        @Override
        public void put(COSObject indirect, PDXObject xobject) {
        }
    }
}
