/*
 * Adapts an eSCL scanner to the generic Scanner interface. Generic scan settings are converted
 * into an eSCL ScanSettings document. The job URL string returned by createScanJob serves as the
 * job handle that getImageIterator and deleteJob later take back. Images are pulled one at a time
 * through DocumentIterator, which requests the job's next document on demand and retries while the
 * scanner reports itself busy.
 */
package com.velvenia.escl;

import com.velvenia.escl.exceptions.EsclException;
import com.velvenia.escl.exceptions.EsclOperationUnsuccessfulException;
import com.velvenia.escl.models.ScanRegion;
import com.velvenia.scanner.InputSource;
import com.velvenia.scanner.ScanJob;
import com.velvenia.scanner.ScanSettings;
import com.velvenia.scanner.Scanner;
import com.velvenia.scanner.ScannerCapabilities;
import com.velvenia.utils.AutoCloseableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

/**
 * Makes an {@link EsclScanner} a {@link Scanner}: the job id is the job's URL path, and a job's
 * pages are its NextDocument answers until the scanner says 404.
 */
public class EsclScannerAdapter implements Scanner {
    /**
     * eSCL scan regions are sized in 300ths of an inch. With 25400 microns per inch, these two
     * constants convert the paper format's micron sizes.
     */
    private static final int THREE_HUNDREDTHS_PER_INCH = 300;
    private static final int MICRONS_PER_INCH = 25400;
    private static final long BUSY_RETRY_MILLIS = 1000;
    private static final long BUSY_TIMEOUT_MILLIS = 5 * 60 * 1000;

    private final EsclScanner scanner;

    public EsclScannerAdapter(EsclScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public ScannerCapabilities getCapabilities() {
        // The capabilities are requested once, here, and only the make and model are kept in the
        // returned lambda, so later calls on it never reach the scanner.
        String makeAndModel = scanner.getCapabilities().MakeAndModel;
        return () -> makeAndModel;
    }

    @Override
    public ScanJob createScanJob(ScanSettings settings) {
        // The returned ScanJob's id is this URL string, which deleteJob and DocumentIterator pass
        // back to the scanner as the job's address.
        String jobUrl = scanner.createScanJob(toEscl(settings)).toString();
        return () -> jobUrl;
    }

    @Override
    public AutoCloseableIterator<InputStream> getImageIterator(ScanJob job) {
        return new DocumentIterator(job.id());
    }

    @Override
    public void deleteJob(ScanJob job) {
        scanner.deleteJob(job.id());
    }

    private static com.velvenia.escl.models.ScanSettings toEscl(ScanSettings settings) {
        var escl = new com.velvenia.escl.models.ScanSettings();
        escl.Version = "2.0";
        // Only FLATBED maps to "Platen"; all four feeder variants map to "Feeder", and the duplex
        // choice is carried separately below.
        escl.InputSource = settings.inputSource == InputSource.FLATBED ? "Platen" : "Feeder";
        // The switch has no default, so adding an InputSource constant fails compilation until it
        // is mapped here. Duplex stays null for the platen.
        escl.Duplex = switch (settings.inputSource) {
            case FEEDER_DUPLEX, SINGLE_FEEDER_DUPLEX -> true;
            case FLATBED -> null;
            case FEEDER, SINGLE_FEEDER -> false;
        };
        // Color is the only mode handled; any new constant needs a case here or the switch no
        // longer compiles.
        escl.ColorMode = switch (settings.colorMode) {
            case Color -> "RGB24";
        };
        escl.DocumentFormat = switch (settings.fileFormat) {
            case JPEG -> "image/jpeg";
        };
        // The extended format field carries the same MIME type as DocumentFormat.
        escl.DocumentFormatExt = escl.DocumentFormat;
        escl.XResolution = settings.resolution.xResolution();
        escl.YResolution = settings.resolution.yResolution();
        escl.ScanRegions.ScanRegion = new ScanRegion.Builder()
                .setWidth(toThreeHundredths(settings.paperFormat.getWidthInMicrons()))
                .setHeight(toThreeHundredths(settings.paperFormat.getHeightInMicrons()))
                .setOrientation(settings.orientation)
                .build();
        return escl;
    }

    /**
     * The float cast keeps the division from truncating before rounding, e.g. an A4 width of
     * 210000 microns gives 210000*300/25400 = 2480.3, rounded to 2480.
     */
    private static int toThreeHundredths(int microns) {
        return Math.round(microns * THREE_HUNDREDTHS_PER_INCH / (float) MICRONS_PER_INCH);
    }

    /**
     * Asks for the next document until one arrives (200) or the job has no more (404). While the
     * scanner is busy (503) it asks again every second, for at most five minutes per page.
     */
    private final class DocumentIterator implements AutoCloseableIterator<InputStream> {
        private final String jobUrl;
        /**
         * A document already fetched by hasNext but not yet handed out by next.
         */
        private InputStream next;
        /**
         * Set when the scanner answers 404 or when the iterator is closed; once set, no further
         * requests are made.
         */
        private boolean done;

        DocumentIterator(String jobUrl) {
            this.jobUrl = jobUrl;
        }

        @Override
        public boolean hasNext() {
            // The deadline is set afresh on every hasNext call, so the five-minute limit counts
            // from the moment each page is first asked for.
            long deadline = System.currentTimeMillis() + BUSY_TIMEOUT_MILLIS;
            // When a document is already buffered, the loop is skipped and hasNext returns at once
            // without a request.
            while (next == null && !done) {
                try {
                    next = scanner.getNextDocumentForJob(jobUrl);
                } catch (EsclOperationUnsuccessfulException e) {
                    if (e.getResponseCode() == 404) {
                        done = true;
                    } else if (e.getResponseCode() != 503 || System.currentTimeMillis() > deadline) {
                        throw e;
                    } else {
                        sleep();
                    }
                }
            }
            return next != null;
        }

        @Override
        public InputStream next() {
            // Going through hasNext lets next fetch on demand when the caller did not call hasNext
            // first.
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            InputStream document = next;
            // Clearing the buffer makes the next hasNext fetch again; from here on the caller owns
            // the returned stream and must close it.
            next = null;
            return document;
        }

        @Override
        public void close() {
            done = true;
            // A document fetched but never returned is closed here so its response stream is not
            // left open.
            if (next != null) {
                try {
                    next.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                next = null;
            }
        }

        private void sleep() {
            try {
                Thread.sleep(BUSY_RETRY_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the wait is turned into an EsclException
                // that ends the iteration.
                Thread.currentThread().interrupt();
                throw new EsclException(e);
            }
        }
    }
}
