/*
 * Implements Printer over IPP for a single printer URI through one transport Client created at
 * construction. Each public operation wraps its arguments in a request object and passes it to
 * trySendRequest. That method turns IppOperationException into OperationFailedException, and
 * connection or interruption errors into ConnectionException. Capabilities add a build step whose
 * BuildError becomes CapabilityException. Job status can also be observed as a stream that polls
 * until the job reaches a terminal state.
 */
package com.velvenia.print.ipp;

import com.hp.jipp.util.BuildError;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.exceptions.CapabilityException;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.ipp.requests.CancelJobRequest;
import com.velvenia.print.ipp.requests.GetCapabilitiesRequest;
import com.velvenia.print.ipp.requests.PaperFormatsRequest;
import com.velvenia.print.ipp.requests.PrintJobStatusRequest;
import com.velvenia.print.ipp.requests.PrinterStatusRequest;
import com.velvenia.print.ipp.requests.Request;
import com.velvenia.print.ipp.requests.SubmitRequest;
import com.velvenia.print.ipp.transport.Client;
import com.velvenia.print.ipp.transport.exceptions.IppClientConnectionException;
import com.velvenia.print.ipp.transport.exceptions.IppOperationException;
import com.velvenia.print.ipp.transport.exceptions.IppOperationInterruptedException;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobRequest;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.models.PrinterStatus;

import io.reactivex.rxjava3.core.Flowable;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class IppPrinter implements Printer {
  private final Client client;
  private final URI printerUri;

  IppPrinter(URI printerUri) {
    this.printerUri = printerUri;
    this.client = new Client(this.printerUri);
  }

  @Override
  public PrintJob submitJob(PrintJobRequest job, PrinterCapabilities capabilities) throws OperationFailedException, ConnectionException {
    return trySendRequest(new SubmitRequest(job, capabilities));
  }

  @Override
  public PrinterCapabilities getCapabilities() throws OperationFailedException, ConnectionException, CapabilityException {
    return tryGetCapabilities();
  }

  @Override
  public PrinterStatus getStatus() throws OperationFailedException, ConnectionException {
    return trySendRequest(new PrinterStatusRequest());
  }

  @Override
  public PrintJobStatus getJobStatus(PrintJob printJob) throws OperationFailedException, ConnectionException {
    return trySendRequest(new PrintJobStatusRequest(printJob));
  }

  @Override
  public void cancelJob(PrintJob printJob) throws OperationFailedException, ConnectionException {
    // The request's result is discarded; only its exceptions reach the caller.
    trySendRequest(new CancelJobRequest(printJob));
  }

  @Override
  public Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob) {
    // The first poll happens one second after subscription, then once per second. A failing poll
    // resubscribes at most three times, which restarts the interval. takeUntil emits the terminal
    // status itself and then completes. distinct drops any status equal to one already emitted, so
    // a job reporting the same status for many seconds yields it once.
    return Flowable.interval(1l, TimeUnit.SECONDS)
        .map(i -> getJobStatus(printJob))
        .retry(3l)
        .takeUntil((PrintJobStatus p) -> p.status().isTerminal())
        .distinct();
  }

  @Override
  public String toString() {
    return "IppPrinter{" +
        "printerUri=" + printerUri +
        '}';
  }

  private PrinterCapabilities tryGetCapabilities() throws OperationFailedException, ConnectionException, CapabilityException {
    try {
      // The request yields a builder. Building it here lets a BuildError become
      // CapabilityException, while transport errors still go through trySendRequest's mapping.
      return trySendRequest(new GetCapabilitiesRequest()).build();
    } catch (BuildError e) {
      throw new CapabilityException("Error building Capabilities", e);
    }
  }

  /**
   * Generic over the request's result type, so every operation shares one exception mapping. Any
   * exception not listed here passes through unchanged.
   */
  private <T> T trySendRequest(Request<T> request) throws OperationFailedException, ConnectionException {
    try {
      return this.client.sendRequest(request);
    } catch (IppOperationException e) {
      throw new OperationFailedException(e);
    } catch (IppClientConnectionException | IppOperationInterruptedException e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public List<PaperFormat> getAvailablePaperFormats() throws OperationFailedException, ConnectionException {
    // The result comes straight from the server's response, unlike the JQE printer's empty list.
    return trySendRequest(new PaperFormatsRequest());
  }
}
