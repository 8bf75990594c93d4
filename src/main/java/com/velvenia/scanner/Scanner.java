package com.velvenia.scanner;

import com.velvenia.utils.AutoCloseableIterator;

import java.io.InputStream;

/**
 * A network scanner: a job is created with settings, its pages are read one image at a time, and
 * the job is deleted afterwards whatever the outcome. Failures are {@link ScannerException}s.
 */
public interface Scanner {

    ScannerCapabilities getCapabilities();

    ScanJob createScanJob(ScanSettings settings);

    /**
     * Blocks in hasNext() until the scanner delivers the next page or reports that the job has no
     * more pages. Each element is one JPEG image, closed by the caller.
     */
    AutoCloseableIterator<InputStream> getImageIterator(ScanJob job);

    void deleteJob(ScanJob job);
}
