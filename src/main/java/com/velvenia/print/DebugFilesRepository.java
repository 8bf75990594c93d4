/*
 * saveFile writes one stage's bytes into a folder per document, and overwrites a file of the same
 * name. The first save for a new document also prunes the folders, keeping the ten most recently
 * modified. Pruning sorts folders newest first and deletes everything past the tenth, removing
 * files before their folders. Because saveFile is synchronized, two saves cannot create and prune
 * at the same time.
 */
package com.velvenia.print;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;

import com.google.inject.Singleton;
import com.velvenia.environment.Environment;
import com.velvenia.logging.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import okio.ByteString;

/**
 * Keeps each stage of a document's file in debug-files/&lt;documentId&gt;/ in the application
 * directory, for the most recent documents only. Failures are logged and never stop printing.
 */
@Singleton
public class DebugFilesRepository {
    private static final int MAX_DOCUMENTS = 10;
    private final Path directory = Environment.APPLICATION_DIRECTORY.resolve("debug-files");

    public synchronized void saveFile(UUID documentId, String name, ByteString contents) {
        try {
            Path documentDirectory = directory.resolve(documentId.toString());
            if (!Files.isDirectory(documentDirectory)) {
                Files.createDirectories(documentDirectory);
                // Runs only for a new folder, after creating it, so the new folder counts among
                // the ten kept.
                deleteOldDocuments();
            }
            Files.write(documentDirectory.resolve(name), contents.toByteArray());
        } catch (IOException | RuntimeException e) {
            Log.warn(e, "debug_file_not_saved", kv("documentId", documentId), kv("name", name));
        }
    }

    private void deleteOldDocuments() throws IOException {
        List<Path> documents;
        try (Stream<Path> list = Files.list(directory)) {
            documents = list.sorted(Comparator.comparing(this::lastModified).reversed()).toList();
        }
        // With 13 folders, subList(10, 13) deletes the three oldest; with 4 folders, subList(4, 4)
        // is empty.
        for (Path old : documents.subList(Math.min(MAX_DOCUMENTS, documents.size()), documents.size())) {
            try (Stream<Path> files = Files.walk(old)) {
                // Reverse path order puts each file before its parent folder, so every folder is
                // already empty when it is deleted.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    private long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            // An unreadable time counts as oldest, so such a folder is among the first pruned.
            return 0;
        }
    }
}
