/*
 * Maps winspool URIs to Windows print queues and lists the queues on the local machine. provide
 * passes the URI to the injected factory and, when that factory throws LegacyClientException,
 * returns a fallback printer that wraps the failure. discoverDevices asks WinspoolAPI for every
 * queue name, encodes each one into a URI, opens a LegacyPrinter on it to read its capabilities,
 * and drops any queue whose probe throws. The fallback printer reports ERROR status and throws
 * UnsupportedOperationException from every other Printer call.
 */
package com.velvenia.print.legacy;

import com.velvenia.print.DiscoveredCapabilities;
import com.velvenia.print.DiscoveredDevice;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.PrinterProvider;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.legacy.exceptions.LegacyClientException;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobRequest;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.models.PrinterStatus;
import com.velvenia.print.winspool.api.WinspoolAPI;

import io.reactivex.rxjava3.core.Flowable;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Serves "winspool" URIs from Windows print queues.
 */
public class LegacyPrinterProvider implements PrinterProvider {
    /**
     * Turns a URI into a Printer inside provide. The public constructor supplies
     * LegacyPrinter::new, while the package-private constructor lets another function be injected.
     */
    private final Function<URI, Printer> factory;

    /* package */ LegacyPrinterProvider(Function<URI, Printer> factory) {
        this.factory = factory;
    }

    public LegacyPrinterProvider(){
        this(LegacyPrinter::new);
    }

    @Override
    public boolean supportsScheme(@NotNull String scheme) {
        // Off Windows no scheme is supported. On Windows the match ignores case.
        if (SystemUtils.IS_OS_WINDOWS) {
            return "WINSPOOL".equalsIgnoreCase(scheme);
        }
        return false;
    }

    @Override
    @NotNull
    public Printer provide(@NotNull URI printerUri) {
        // Only LegacyClientException falls back to a NoOperationPrinter; other exceptions
        // propagate to the caller.
        try {
            return factory.apply(printerUri);
        } catch (LegacyClientException e) {
            Logger.warn("Error creating printer \"{}\"; Returning NoOperationPrinter", printerUri);
            // The URI is kept so that the fallback printer's toString names the queue that failed,
            // alongside the cause.
            return new NoOperationPrinter(printerUri, e);
        }
    }

    @Override
    @NotNull
    public List<@NotNull DiscoveredDevice> discoverDevices(@Nullable URI serverUri) {
        var printerNames = WinspoolAPI.getAllPrinterNames();
        return printerNames.stream()
                .flatMap(name -> {
                    // Each name is probed in its own try block. A queue that throws yields an
                    // empty stream, so one bad queue leaves the others in the result. An empty
                    // name list gives an empty list.
                    try {
                        return Stream.of(toDiscoveredDevice(name));
                    } catch (Exception exception) {
                        Logger.warn(exception, "Error discovering printer \"{}\"; Leaving it out", name);
                        return Stream.empty();
                    }
                })
                .toList();
    }

    private DiscoveredDevice toDiscoveredDevice(String printerName) throws URISyntaxException {
        var uri = new URI("winspool://%s".formatted(URLEncoder.encode(printerName, StandardCharsets.UTF_8)));
        var printer = new LegacyPrinter(uri);
        // Reading capabilities queries the live queue, so a queue that cannot answer throws here
        // and is left out of discovery.
        var capabilities = printer.getCapabilities();
        return new DiscoveredDevice(
                uri,
                null,
                printerName,
                DiscoveredCapabilities.fromCapabilities(capabilities)
        );
    }

    /**
     * Every call keeps the original construction failure as its cause. getStatus returns ERROR
     * instead of throwing, so status checks still get an answer.
     */
    private static final class NoOperationPrinter implements Printer {
        /**
         * The construction failure, attached as the cause of each UnsupportedOperationException
         * this printer throws.
         */
        private final LegacyClientException cause;
        private final URI printerURI;

        private NoOperationPrinter(URI printerURI, LegacyClientException cause) {
            this.printerURI = printerURI;
            this.cause = cause;
        }

        @Override
        public PrintJob submitJob(PrintJobRequest jobRequest, PrinterCapabilities capabilities) {
            throw new UnsupportedOperationException(cause);
        }

        @Override
        public PrinterCapabilities getCapabilities() {
            throw new UnsupportedOperationException(cause);
        }

        @Override
        public PrinterStatus getStatus() {
            return new PrinterStatus(PrinterStatus.Status.ERROR);
        }

        @Override
        public PrintJobStatus getJobStatus(PrintJob printJob) {
            throw new UnsupportedOperationException(cause);
        }

        @Override
        public Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob) {
            throw new UnsupportedOperationException(cause);
        }

        @Override
        public void cancelJob(PrintJob printJob) throws OperationFailedException, ConnectionException {
            throw new UnsupportedOperationException(cause);
        }

        @Override
        public List<PaperFormat> getAvailablePaperFormats() {
            throw new UnsupportedOperationException(cause);
        }

        @Override
        public String toString() {
            // Includes the cause so that a logged instance shows why the printer fell back.
            return "NoOperationPrinter{" +
                    "cause=" + cause +
                    ", printerURI=" + printerURI +
                    '}';
        }
    }
}
