/*
 * Handles queued requests to scan more pages into an existing scan. It loads the scan, locks the
 * device, and creates a scanner job from the scan and the device's source settings. Each page it
 * receives is rotated, cropped if needed, and then handed off to a background task. That task
 * uploads a preview and, depending on the scan type, saves or uploads the page, then publishes a
 * per-page state. The job state it publishes at the end is DONE only if pages arrived and every
 * page succeeded. The scanner job is deleted afterwards whatever the outcome.
 */
package com.velvenia.scan.task;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Inject;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.DeviceSettings;
import com.velvenia.device.DeviceSettings.Scanner.SourceSettings;
import com.velvenia.device.DeviceSettings.Scanner.SourceSettings.PaperFormatSettings;
import com.velvenia.device.Devices;
import com.velvenia.device.lock.LockRepository;
import com.velvenia.device.lock.LockRepository.InternalDeviceLockException;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.Event;
import com.velvenia.event.service.ScanService;
import com.velvenia.image.ImageRotation;
import com.velvenia.image.JpegImage;
import com.velvenia.logging.Log;
import com.velvenia.print.ContextAwareTaskSubscriber;
import com.velvenia.queue.Queue;
import com.velvenia.scan.Scan;
import com.velvenia.scan.ScanJobState;
import com.velvenia.scan.ScanPageState;
import com.velvenia.scan.exceptions.ScanException;
import com.velvenia.scan.model.ScanNextPagesJob;
import com.velvenia.scan.pages.ScannedPage;
import com.velvenia.scan.repositories.ScanRepository;
import com.velvenia.scan.repositories.ScanState;
import com.velvenia.scan.repositories.ScanStateRepository;
import com.velvenia.scan.repositories.ScannedPagesRepository;
import com.velvenia.scanner.ColorMode;
import com.velvenia.scanner.InputSource;
import com.velvenia.scanner.PaperFormat;
import com.velvenia.scanner.ScanJob;
import com.velvenia.scanner.ScanSettings;
import com.velvenia.scanner.Scanner;
import com.velvenia.scanner.ScannerException;
import com.velvenia.taskqueue.ConsumptionConfig;
import com.velvenia.taskqueue.Task;
import com.velvenia.utils.ThreadUtils;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import mediautil.image.jpeg.LLJTranException;

import okio.Buffer;

public class ScanNextPagesTask extends ContextAwareTaskSubscriber<ScanNextPagesJob> {
    private static final int MICRONS_PER_INCH = 25400;
    private static final int MICRONS_PER_MM = 1000;
    private final ConsumptionConfig<ScanNextPagesJob> config;
    private final ScanRepository scanRepository;
    private final ScanStateRepository scanStateRepository;
    private final ScanService scanService;
    private final DeviceRegistry deviceRegistry;
    private final Devices devices;
    private final LockRepository locks;
    private final ScannedPagesRepository scannedPages;
    private final PreviewUploader previewUploader;
    private final PageUploader pageUploader;

    @Inject
    public ScanNextPagesTask(ScanRepository scanRepository,
                             ScanStateRepository scanStateRepository,
                             ScanService scanService,
                             DeviceRegistry deviceRegistry,
                             LockRepository locks,
                             Queue<ScanNextPagesJob> source,
                             ScannedPagesRepository scannedPages,
                             PreviewUploader previewUploader,
                             PageUploader pageUploader) {
        this.scanRepository = scanRepository;
        this.scanStateRepository = scanStateRepository;
        // Tasks from this queue may be handled concurrently, so each task does its device work
        // under the lock taken in handleTask.
        this.config = ConsumptionConfig
                .builder(source)
                .concurrent(true)
                .build();
        this.scanService = scanService;
        this.deviceRegistry = deviceRegistry;
        // The device collection is read from the registry once here and reused for every task.
        this.devices = deviceRegistry.getDevices();
        this.locks = locks;
        this.scannedPages = scannedPages;
        this.previewUploader = previewUploader;
        this.pageUploader = pageUploader;
    }

    /**
     * Any multiple of 180° counts as portrait. For example, a configured rotation of 90° requests
     * landscape scanning.
     */
    private static ScanSettings.Orientation toOrientation(PaperFormatSettings paperFormatSettings) {
        boolean isPortrait = paperFormatSettings.getClockwiseRotationDegrees().clockwiseDegrees % 180 == 0;
        return isPortrait ? ScanSettings.Orientation.PORTRAIT : ScanSettings.Orientation.LANDSCAPE;
    }

    @Override
    public String getName() {
        return "ScanNextPages handler";
    }

    @Override
    protected void handleTask(Task<ScanNextPagesJob> task) {
        UUID scanId = task.getDetails().scanId;
        Log.debug("Received SCAN.NEXT.PAGES event for scanId %s", scanId);
        Scan scan = getScan(scanId);

        PhysicalDevice device = devices.getDeviceById(scan.getDeviceId()).orElseThrow();

        // The lock is held through page retrieval and job deletion, and is released when the try
        // block ends. Failing to get it only logs the error and reports the operation as
        // unsuccessful.
        try (var lock = locks.lockInternal(device, task.getDetails().lockId)) {
            SourceSettings sourceSettings = getSourceSettings(scan);
            PaperFormat paperFormat = scan.getPaperFormat();
            PaperFormatSettings paperFormatSettings = sourceSettings.getPaperFormats().get(paperFormat);

            // This runs before the new job is created. A previous job still recorded as
            // IN_PROGRESS is closed as ERROR, so it does not stay open beside the new one.
            markPreviousScanJobAsErrorIfNeeded(scan);

            var scanner = devices.getScannerById(scan.getDeviceId()).orElseThrow();
            try {
                // Only a ScannerException from creating the job, or from the publishing done
                // before retrieval, reaches the catch below. retrieveScannedPages handles its own
                // failures.
                ScanJob scanJob = scanner.createScanJob(getScanSettings(scan, sourceSettings, paperFormatSettings));
                scanService.publishAddScanJob(scan);
                scanService.publishAccepted(task.getEvent());

                retrieveScannedPages(scanner, scan, scanJob, paperFormatSettings);
            } catch (ScannerException e) {
                handleScannerException(scan, task.getEvent(), e);
            }
        } catch (LockRepository.InternalDeviceLockException e) {
            handleLockException(scan, task.getEvent(), e);
        }
    }

    private DeviceSettings.Scanner.SourceSettings getSourceSettings(Scan scan) {
        DeviceSettings deviceSettings = deviceRegistry.getDeviceSettings(scan.getDeviceId());
        var sources = deviceSettings.getScanner().getSources();

        var source = toSource(scan.getInputSource());
        return sources.get(source);
    }

    /**
     * All four feeder variants, simplex and duplex, share the single feeder settings entry.
     * Anything not listed falls through to the exception.
     */
    private DeviceSettings.Scanner.Source toSource(InputSource inputSource) {
        switch (inputSource) {
            case FLATBED:
                return DeviceSettings.Scanner.Source.flatbed;
            case FEEDER:
            case FEEDER_DUPLEX:
            case SINGLE_FEEDER:
            case SINGLE_FEEDER_DUPLEX:
                return DeviceSettings.Scanner.Source.feeder;
        }
        throw new IllegalStateException("Unknown input source: " + inputSource);
    }

    private ScanSettings getScanSettings(Scan scan,
                                         SourceSettings sourceSettings,
                                         PaperFormatSettings paperFormatSettings) {
        return ScanSettings.builder()
                .inputSource(scan.getInputSource())
                .resolution(scan.getResolution())
                .paperFormat(scan.getPaperFormat())
                .fileFormat(sourceSettings.getFileFormat())
                .orientation(toOrientation(paperFormatSettings))
                .colorMode(ColorMode.Color)
                .build();
    }

    private void markPreviousScanJobAsErrorIfNeeded(Scan scan) {
        ScanState state = scanStateRepository.getScanState(scan.getScanId());
        state.getLastScanJobState().ifPresent(lastState -> {
            if (lastState.equals(ScanJobState.IN_PROGRESS)) {
                Log.info("marking_previous_scan_job_as_error", kv("scanId", scan.getScanId()));
                scanService.publishScanJobState(scan, ScanJobState.ERROR);
            }
        });
    }

    private void handleLockException(Scan scan, Event reference, InternalDeviceLockException e) {
        Log.error(e, "create_scan_job_error", kv("scanId", scan.getScanId()));
        scanService.publishOperationUnsuccessful(reference);
    }

    private void handleScannerException(Scan scan, Event reference, ScannerException e) {
        Log.error(e, "create_scan_job_error", kv("scanId", scan.getScanId()));
        scanService.publishOperationUnsuccessful(reference);
    }

    /**
     * Blocks until the repository future completes. Interruption and failure are both wrapped in
     * ScanException.
     */
    private Scan getScan(UUID id) {
        try {
            return scanRepository.get(id).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new ScanException(e);
        }
    }

    protected void retrieveScannedPages(Scanner scanner, Scan scan, ScanJob scanJob, PaperFormatSettings paperFormatSettings) {
        Log.info("retrieving_scanned_pages", kv("scanId", scan.getScanId()));
        // ERROR is the default, so any exception during retrieval, including one thrown while
        // waiting on page futures, is published as a failed job.
        ScanJobState scanJobState = ScanJobState.ERROR;
        try {
            scanJobState = retrieveAllPages(scanner, scan, scanJob, paperFormatSettings);
        } catch (Exception e) {
            Log.error(e, "scan_job_error", kv("scanId", scan.getScanId()));
        }

        scanService.publishScanJobState(scan, scanJobState);
        // Deletion comes after the state is published, and its own failures are only logged, so
        // they never change the reported outcome.
        deleteScanJob(scanner, scan, scanJob);
    }

    private void deleteScanJob(Scanner scanner, Scan scan, ScanJob scanJob) {
        Log.info("deleting_scan_job",
                kv("scanJobId", scanJob.id()),
                kv("scanId", scan.getScanId()),
                kv("deviceId", scan.getDeviceId()));
        try {
            scanner.deleteJob(scanJob);
        } catch (Exception e) {
            Log.error(e, "scan_job_delete_error",
                    kv("scanJobId", scanJob.id()),
                    kv("scanId", scan.getScanId()),
                    kv("deviceId", scan.getDeviceId()));
        }
    }

    /**
     * Runs on a background thread so that the next page can be read from the scanner while this
     * one is processed. The per-page state is published as soon as that page finishes.
     */
    private Future<ScanPageState> schedulePublishScannedPage(Scan scan, ScannedPage scannedPage, int pageNumber) {
        return ThreadUtils.submit(() -> {
            var result = publishScannedPage(scan, scannedPage, pageNumber);
            scanService.publishSetScanPageState(scan, pageNumber, result);
            return result;
        });
    }

    /**
     * Every exception becomes ERROR, so the returned future normally yields a state instead of
     * failing.
     */
    private ScanPageState publishScannedPage(Scan scan, ScannedPage scannedPage, int pageNumber) {
        try {
            tryPublishScannedPage(scan, scannedPage, pageNumber);
            return ScanPageState.DONE;
        } catch (Exception e) {
            Log.error(e, "publish_scanned_page_error",
                    kv("scanId", scan.getScanId()),
                    kv("pageNumber", pageNumber));
            return ScanPageState.ERROR;
        }
    }

    private void tryPublishScannedPage(Scan scan, ScannedPage scannedPage, int pageNumber) {
        // Nothing from the preview call is checked here, so the page state depends only on the
        // save or upload chosen below.
        scheduleUploadPreview(scan.getPreviewId(), scannedPage, pageNumber);

        // TODO; change to more generic way to indicate what to do with pages
        // e.g. scan.getImagesToPdf / scan.getImagesToFtp
        switch (scan.getType()) {
            case COPY:
                saveScannedPages(scan, scannedPage, pageNumber);
                break;
            case SCAN_TO_EMAIL:
                // A SCAN_TO_EMAIL scan without a paged file id throws here, and that page ends as
                // ERROR. Any other type is only logged, and the page counts as DONE.
                uploadPage(scan.getPagedFileId().orElseThrow(), scannedPage, pageNumber);
                break;
            default:
                Log.warn("unknown_scan_type", kv("type", scan.getType().name()));
        }
    }

    private void scheduleUploadPreview(UUID previewId, ScannedPage scannedPage, int pageNumber) {
        ThreadUtils.run(() -> previewUploader.uploadPreview(previewId, scannedPage, pageNumber));
    }

    private void saveScannedPages(Scan scan, ScannedPage scannedPage, int pageNumber) {
        scannedPages.addPage(scannedPage, scan.getScanId(), pageNumber);
    }

    private void uploadPage(UUID pagedFileId, ScannedPage scannedPage, int pageNumber) {
        pageUploader.uploadPage(pagedFileId, scannedPage, pageNumber);
    }

    /**
     * Keeps one future per page and only then waits for all of them, so page processing overlaps
     * with scanning.
     */
    private ScanJobState retrieveAllPages(Scanner scanner,
                                          Scan scan,
                                          ScanJob scanJob,
                                          PaperFormatSettings paperFormatSettings) throws IOException {
        List<Future<ScanPageState>> pageStates = new ArrayList<>();

        // Numbering continues from the pages already recorded for the scan. With 4 stored pages,
        // the first page of this job is 5. Duplex rotation and cropping rely on this global number
        // being odd or even.
        int pageNumber = scanStateRepository.getScanState(scan.getScanId()).getPages();
        var imageIterator = scanner.getImageIterator(scanJob);
        while (imageIterator.hasNext()) {
            pageNumber++;
            InputStream is = imageIterator.next();
            // readByteString copies the bytes out, so the buffer can be closed here while the page
            // lives on in ScannedPage. The scanner's stream is closed in finally even if rotation
            // fails.
            try (Buffer buffer = rotatePage(scan, paperFormatSettings, pageNumber, is)) {
                ScannedPage scannedPage = ScannedPage.from(buffer.readByteString());
                Future<ScanPageState> pageStateFuture = schedulePublishScannedPage(scan, scannedPage, pageNumber);
                pageStates.add(pageStateFuture);
                Log.info("scanned_page_retrieved",
                        kv("scanId", scan.getScanId()),
                        kv("deviceId", scan.getDeviceId()),
                        kv("pageNumber", pageNumber));
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        return getFinalScanJobState(pageStates);
    }

    /**
     * A job that produced no pages counts as ERROR. The futures are awaited in page order, and the
     * first ERROR returns at once without waiting for later pages.
     */
    private ScanJobState getFinalScanJobState(List<Future<ScanPageState>> scanPageStates) {
        if (scanPageStates.isEmpty()) {
            return ScanJobState.ERROR;
        }
        for (Future<ScanPageState> pageStateFuture : scanPageStates) {
            try {
                ScanPageState state = pageStateFuture.get();
                if (state == ScanPageState.ERROR) {
                    return ScanJobState.ERROR;
                }
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        return ScanJobState.DONE;
    }

    /**
     * Decodes the page, rotates it, and decodes the rotated result again so that cropping measures
     * the rotated dimensions. The intermediate buffer is always closed. Checked JPEG and I/O
     * errors become RuntimeException.
     */
    private Buffer rotatePage(
            Scan scan,
            PaperFormatSettings paperFormatSettings,
            int pageNumber,
            InputStream is) {
        try {
            var image = new JpegImage(is);

            ImageRotation rotation = getPageRotation(scan, paperFormatSettings, pageNumber, image);

            var rotatedImageBuffer = image.getRotatedImage(rotation);
            try {
                var rotatedImage = new JpegImage(rotatedImageBuffer.inputStream());

                return cropImageIfNeeded(scan, pageNumber, rotatedImage);
            } finally {
                rotatedImageBuffer.close();
            }
        } catch (LLJTranException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts from the configured rotation. With duplex scanning and the setting enabled, even
     * pages get an extra 180°, since the back side comes out upside down relative to the front. If
     * the result would still be landscape, 90° more is added. For example, a 3000×2000 image with
     * 0° gets 90°.
     */
    private ImageRotation getPageRotation(Scan scan, PaperFormatSettings paperFormatSettings, int pageNumber, JpegImage image) {
        var rotation = paperFormatSettings.getClockwiseRotationDegrees();
        if (isDuplex(scan) && pageNumber % 2 == 0 && paperFormatSettings.isRotateEvenDuplexPages()) {
            rotation = rotation.add(ImageRotation.ROTATE_180);
        }

        if (!isRotatedImageInPortrait(image, rotation)) {
            rotation = rotation.add(ImageRotation.ROTATE_90);
        }
        return rotation;
    }

    /**
     * Square images count as landscape, because the width must be strictly smaller than the
     * height.
     */
    private boolean isRotatedImageInPortrait(JpegImage image, ImageRotation rotation) {
        boolean isImageInPortrait = image.getWidth() < image.getHeight();
        if (rotation.clockwiseDegrees % 180 == 0) {
            return isImageInPortrait;
        } else {
            // When the image is rotated 90 or 270 degrees, its orientation changes
            return !isImageInPortrait;
        }
    }

    /**
     * Crops only when the image is larger than the paper by more than 3 mm in either direction.
     * Otherwise the original input image is returned untouched.
     */
    private Buffer cropImageIfNeeded(Scan scan, int pageNumber, JpegImage image) throws IOException {
        var resolution = scan.getResolution();
        var dpi = resolution.xResolution();
        // A single dpi is used for both axes, so non-square resolutions are rejected.
        if (dpi != resolution.yResolution()) {
            throw new IllegalArgumentException("x and y resolution must be equal");
        }

        var paperFormat = scan.getPaperFormat();
        var paperFormatPixelWidth = micronsToPixels(paperFormat.getWidthInMicrons(), dpi);
        var paperFormatPixelHeight = micronsToPixels(paperFormat.getHeightInMicrons(), dpi);
        // At 300 dpi, 3 mm is 3000 × 300 / 25400 ≈ 35.4, rounded to 35 pixels. A 210 mm width at
        // that resolution gives 2480 pixels, so widths up to 2515 are kept as they are.
        int maxPadding = micronsToPixels(3 * MICRONS_PER_MM, dpi);
        var maxPixelWidth = paperFormatPixelWidth + maxPadding;
        var maxPixelHeight = paperFormatPixelHeight + maxPadding;

        if (image.getWidth() <= maxPixelWidth && image.getHeight() <= maxPixelHeight) {
            // Image is reasonably close to the size of the paper format, so don't crop
            return image.getInputImage();
        }

        // At least one dimension of the image is too big so crop the image
        var newWidth = Math.min(paperFormatPixelWidth, image.getWidth());
        // Each dimension is clamped to the paper size but never enlarged, so a dimension already
        // within bounds keeps its size.
        var newHeight = Math.min(paperFormatPixelHeight, image.getHeight());
        Log.info("cropping_scanned_image",
                kv("paperFormat", scan.getPaperFormat().name()),
                kv("dpi", dpi),
                kv("originalWidth", image.getWidth()),
                kv("originalHeight", image.getHeight()),
                kv("paperFormatWidth", paperFormatPixelWidth),
                kv("paperFormatHeight", paperFormatPixelHeight),
                kv("newWidth", newWidth),
                kv("newHeight", newHeight)
        );

        int xOffset;
        // Where the crop starts horizontally depends on the source. Flatbed keeps the left edge.
        // Feeder keeps the right part, so a 2600-wide image cropped to 2480 keeps columns
        // 120–2599. Duplex keeps the right part on odd pages and the left part on even ones. The
        // single-feeder sources reach the exception.
        int rightOffset = image.getWidth() - newWidth;
        switch (scan.getInputSource()) {
            case FLATBED:
                xOffset = 0;
                break;
            case FEEDER:
                xOffset = rightOffset;
                break;
            case FEEDER_DUPLEX:
                xOffset = pageNumber % 2 == 1 ? rightOffset : 0;
                break;
            default:
                throw new IllegalArgumentException("Unsupported input source: " + scan.getInputSource());
        }

        // The vertical crop always starts at the top row.
        var bounds = new Rectangle(xOffset, 0, newWidth, newHeight);
        return image.getCroppedImage(bounds);
    }

    private int micronsToPixels(int microns, int dpi) {
        // The arithmetic uses int before division, so microns × dpi must fit in an int. A result
        // of 2480.3 rounds to 2480.
        return (int) Math.round((microns * dpi) / (double) MICRONS_PER_INCH);
    }

    private boolean isDuplex(Scan scan) {
        return scan.getInputSource() == InputSource.FEEDER_DUPLEX;
    }

    @Override
    public ConsumptionConfig<ScanNextPagesJob> getConfig() {
        return config;
    }
}
