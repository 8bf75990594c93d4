/*
 * Wraps the EsclApi for one scanner and turns transport and XML parsing failures into Escl
 * exceptions. createScanJob returns a job URI, and getNextDocumentForJob and deleteJob take its
 * string form.
 */
package com.velvenia.escl;

import com.velvenia.escl.exceptions.EsclConnectionFailedException;
import com.velvenia.escl.exceptions.EsclException;
import com.velvenia.escl.exceptions.EsclOperationUnsuccessfulException;
import com.velvenia.escl.exceptions.EsclParsingException;
import com.velvenia.escl.models.ScanSettings;
import com.velvenia.escl.models.ScannerCapabilities;
import com.velvenia.escl.models.ScannerStatus;
import com.velvenia.utils.URIUtils;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.tinylog.Logger;

import retrofit2.Response;

public class EsclScanner {

  private final URI uri;
  private final EsclApi api;

  public EsclScanner(URI uri) {
    this.uri = uri;
    this.api = new EsclApiFactory(uri).build();
  }

  /**
   * An IOException becomes EsclConnectionFailedException. A RuntimeException whose direct cause is
   * a JAXBException becomes EsclParsingException; any other RuntimeException passes through
   * unchanged.
   */
  private <T> T handleApiException(SupplierThrowingIOException<T> s) {
    try {
      return s.get();
    } catch (IOException e) {
      throw new EsclConnectionFailedException(e);
    } catch (RuntimeException e) {
      Throwable cause = e.getCause();
      if (cause instanceof JAXBException) {
        throw new EsclParsingException(cause);
      }
      throw e;
    }
  }

  public ScannerCapabilities getCapabilities() {
    return handleApiException(() ->api.getCapabilities().execute().body());
  }

  public ScannerStatus getStatus() {
    return handleApiException(() ->api.getStatus().execute().body());
  }

  /**
   * A failed delete is only logged at debug level and never reaches the caller.
   */
  public void deleteJob(String jobUrl) {
    try {
      handleApiException(() -> api.deleteJob(jobUrl).execute());
    } catch (EsclOperationUnsuccessfulException e) {
      Logger.debug("Deleting job {} failed with code {}; ignoring.", jobUrl, e.getResponseCode());
    }
  }

  public URI createScanJob(ScanSettings settings) {
    Response<Void> response = handleApiException(() -> api.scan(settings).execute());
    return getScanJobUrl(response);
  }

  public InputStream getNextDocumentForJob(String jobUrl) {
    // The caller must close the returned stream to release the response.
    return handleApiException(() -> api.getDocument(jobUrl + "/NextDocument").execute().body().byteStream());
  }

  /**
   * A relative Location is resolved against the scanner URI, e.g. base path /eSCL/ with ScanJobs/7
   * gives /eSCL/ScanJobs/7. A missing or unparsable Location raises EsclException.
   */
  private URI getScanJobUrl(Response<Void> response) {
    String jobUrl = response.headers().get("Location");
    if (jobUrl == null) {
      throw new EsclException("Job url not present.");
    }
    URI jobUri;
    try {
      jobUri = new URI(jobUrl);
    } catch (URISyntaxException e) {
      throw new EsclException(e);
    }
    URI absoluteUri = uri.resolve(jobUri);
    return URIUtils.withoutSchemeAndAuthority(absoluteUri);
  }

  @FunctionalInterface
  public interface SupplierThrowingIOException<T> {
    T get() throws IOException;
  }
}
