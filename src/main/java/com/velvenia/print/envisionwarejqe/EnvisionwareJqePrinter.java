/*
 * Adapts a JQE print server to the Printer interface for one printer family named in the URI.
 * submitJob reads the family's price info, turns the page count into billing units, rejects jobs
 * over the unit maximum or with more than one copy, computes the charge and streams the document
 * to the server. getCapabilities builds a capability view from the family's format info. Status
 * and job status are constant values that never contact the server, cancelling always throws, and
 * the paper format list is empty.
 */
package com.velvenia.print.envisionwarejqe;

import com.velvenia.envisionwarejqe.EnvisionwareJqe;
import com.velvenia.envisionwarejqe.PriceUnit;
import com.velvenia.envisionwarejqe.PrintJobSettings;
import com.velvenia.envisionwarejqe.PrinterFamilyFormatInfo;
import com.velvenia.envisionwarejqe.PrinterFamilyPriceInfo;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.exceptions.CapabilityException;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.MediaSize;
import com.velvenia.print.models.MimeType;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobRequest;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.models.PrinterStatus;
import com.velvenia.print.models.Scaling;

import io.reactivex.rxjava3.core.Flowable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okio.Okio;
import okio.Source;

public class EnvisionwareJqePrinter implements Printer {
  private final URI uri;
  private final String printerFamilyName;
  private final EnvisionwareJqe api;

  public EnvisionwareJqePrinter(URI printerUri) {
    // Scheme-specific part has the form "<server hostname>;<url-encoded printer family name>"
    this.uri = printerUri;
    // The raw part is split with limit 2, so further semicolons stay in the family name; a URI
    // part like "host;Lab%20A" gives hostname "host" and family "Lab A". Without any semicolon,
    // split[1] throws ArrayIndexOutOfBoundsException.
    String[] split = printerUri.getRawSchemeSpecificPart().split(";", 2);
    String serverHostname = split[0];
    this.printerFamilyName = URLDecoder.decode(split[1], StandardCharsets.UTF_8);
    // One API client per printer instance, shared by every later call.
    this.api = new EnvisionwareJqe(serverHostname);
  }

  private int calculatePriceUnits(PriceUnit billingUnit, int pages) {
    return switch (billingUnit) {
      case Sheet -> {
        // Sheets count two pages each, rounded up: 5 pages give 3 sheets, 4 give 2, 0 give 0. This
        // holds whatever duplex setting the job has.
        int sheets = (pages + 1) / 2;
        yield sheets;
      }
      case Page -> {
        yield pages;
      }
    };
  }

  public PrinterFamilyPriceInfo getPrinterFamilyPriceInfo() {
    return this.api.getPrinterFamilyPriceInfo(this.printerFamilyName);
  }

  @Override
  public PrintJob submitJob(PrintJobRequest jobRequest, PrinterCapabilities printerCapabilities) throws OperationFailedException, ConnectionException {
    int pages = jobRequest.settings.totalPages;
    int priceUnits;

    // Price info is fetched from the server on every submission, not cached.
    PrinterFamilyPriceInfo priceInfo = getPrinterFamilyPriceInfo();
    priceUnits = calculatePriceUnits(priceInfo.getUnit(), pages);

    int maxUnits = priceInfo.getMaximumUnits();
    // A maximum of 0 means no limit; with a maximum of 10, a 21-page job billed by sheet gives 11
    // units and is rejected.
    if (maxUnits != 0 && priceUnits > maxUnits) {
      throw new RuntimeException("Maximum number of units exceeded.");
    }

    if (jobRequest.settings.numberOfCopies != 1) {
      throw new RuntimeException("Multiple copies is not supported, copies=" + jobRequest.settings.numberOfCopies);
    }

    // Free units are subtracted and the result is clamped at zero: 7 units with 2 free at 10 per
    // unit cost 50, while 1 unit with 2 free costs 0.
    int price = Math.max(priceUnits - priceInfo.getFreeUnits(), 0) * priceInfo.getPricePerUnit();

    PrintJob job;
    // Both the okio source and the media stream are closed when the block ends, in reverse order
    // of opening; an IOException from either is rethrown unchecked.
    try (InputStream inputStream = jobRequest.media.getContents();
        Source source = Okio.source(inputStream)) {
      String id = this.api.submitDocument(new PrintJobSettings(this.printerFamilyName, jobRequest.name, "VELVENIA", jobRequest.username,
          price, pages, 1), source);
      // The identifier returned by the server becomes the job's id.
      job = new PrintJob(id);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return job;
  }

  @Override
  public PrinterCapabilities getCapabilities() throws OperationFailedException, ConnectionException, CapabilityException {
    // Format info is read once here, and the anonymous capabilities object answers from that
    // snapshot on every later call.
    PrinterFamilyFormatInfo formatInfo = this.api.getPrinterFamilyFormatInfo(this.printerFamilyName);
    return new PrinterCapabilities() {
      @Override
      public String name() {
        return EnvisionwareJqePrinter.this.printerFamilyName;
      }

      @Override
      public String location() {
        return "";
      }

      @Override
      public String info() {
        return "";
      }

      @Override
      public String makeAndModel() {
        return "";
      }

      @Override
      public int pagesPerMinute() {
        return 0;
      }

      @Override
      public int pagesPerMinuteColor() {
        return 0;
      }

      @Override
      public List<Color> colorsSupported() {
        return List.of(Converter.convertToColor(formatInfo.getColor()));
      }

      @Override
      public List<MediaSize> mediaSizesSupported() {
        // Width and height are taken in the same DECI_MILLI_METRES scale that
        // Converter.convertToPaperFormat(int, int) accepts.
        MediaSize mediaSize = MediaSize.from(MediaSize.Scale.DECI_MILLI_METRES)
            .width(formatInfo.getWidth()).height(formatInfo.getHeight()).build();
        return List.of(mediaSize);
      }

      @Override
      public List<Duplex> duplexSupported() {
        return List.of(Converter.convertToDuplex(formatInfo.getDuplex()));
      }

      @Override
      public String ippVersion() {
        return "";
      }

      @Override
      public Map<String, String> attributes() {
        return Map.of();
      }

      @Override
      public boolean isPdfPrintSupported() {
        return true;
      }

      @Override
      public List<Scaling> scalingModesSupported() {
        return Collections.singletonList(Scaling.NONE);
      }

      @Override
      public List<String> mimeTypes() {
        return List.of(MimeType.PDF.toString(), MimeType.POSTSCRIPT.toString());
      }
    };
  }

  @Override
  public PrinterStatus getStatus() throws OperationFailedException, ConnectionException {
    return new PrinterStatus(PrinterStatus.Status.AVAILABLE);
  }

  @Override
  public PrintJobStatus getJobStatus(PrintJob printJob) throws OperationFailedException, ConnectionException {
    return new PrintJobStatus(PrintJobStatus.Status.DONE);
  }

  @Override
  public Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob) throws OperationFailedException, ConnectionException {
    // Emits the single constant DONE status, then completes.
    return Flowable.just(getJobStatus(printJob));
  }

  @Override
  public void cancelJob(PrintJob printJob) throws OperationFailedException, ConnectionException {
    // Every cancel request fails with this exception.
    throw new OperationFailedException("Not supported");
  }

  @Override
  public List<PaperFormat> getAvailablePaperFormats() {
    return List.of();
  }
}
