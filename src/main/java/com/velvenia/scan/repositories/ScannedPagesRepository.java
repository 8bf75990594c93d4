/*
 * Writes each page of a scan to its own JPEG file, named by page number, and later reads the files
 * back in numeric page order. addPage writes one file per call. getScannedPages returns a
 * ScannedPagesPath for the same directory, which does the listing and reading. Both sides derive
 * the directory from the scan id alone, so writer and reader agree without sharing any state.
 */
package com.velvenia.scan.repositories;

import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.scan.Scan;
import com.velvenia.scan.pages.ScannedPage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import okio.ByteString;

/**
 * Keeps the pages of copy scans as files in the application directory, one directory per scan
 * (scans/&lt;scanId&gt;/&lt;pageNumber&gt;.jpg), until they are printed.
 */
@Singleton
public class ScannedPagesRepository {
    private static final String PAGE_SUFFIX = ".jpg";

    private static Path scanDirectory(UUID scanId) {
        return Environment.APPLICATION_DIRECTORY.resolve("scans").resolve(scanId.toString());
    }

    public void addPage(ScannedPage page, UUID scanId, int pageNumber) {
        try {
            // createDirectories also succeeds when the directory already exists, so every page
            // after the first reuses it.
            Path directory = Files.createDirectories(scanDirectory(scanId));
            // Files.write truncates by default, so writing the same page number twice keeps only
            // the later image.
            Files.write(directory.resolve(pageNumber + PAGE_SUFFIX), page.jpeg().toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ScannedPagesPath getScannedPages(Scan scan) {
        return new ScannedPagesPath(scanDirectory(scan.getScanId()));
    }

    /**
     * The directory of one scan's pages.
     */
    public static final class ScannedPagesPath {
        private final Path path;

        private ScannedPagesPath(Path path) {
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        /**
         * The stored pages in page-number order; none when nothing was stored.
         */
        public List<ScannedPage> getScannedPages() {
            // Only addPage creates the directory, so a scan with no stored pages has none.
            if (!Files.isDirectory(path)) {
                return List.of();
            }
            // The stream returned by Files.list holds the directory open until it is closed, which
            // the try block does.
            try (Stream<Path> files = Files.list(path)) {
                // Only names made of digits followed by .jpg pass the filter, so pageNumber can
                // parse every remaining name. The numeric sort puts 10.jpg after 2.jpg, where a
                // sort by name would not.
                return files
                        .filter(file -> file.getFileName().toString().matches("\\d+\\" + PAGE_SUFFIX))
                        .sorted(Comparator.comparingInt(ScannedPagesPath::pageNumber))
                        .map(ScannedPagesPath::read)
                        .toList();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static int pageNumber(Path file) {
            String name = file.getFileName().toString();
            // Strips the four-character suffix: "12.jpg" gives 12. A digit run too large for an
            // int throws NumberFormatException.
            return Integer.parseInt(name.substring(0, name.length() - PAGE_SUFFIX.length()));
        }

        private static ScannedPage read(Path file) {
            try {
                return ScannedPage.from(ByteString.of(Files.readAllBytes(file)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
