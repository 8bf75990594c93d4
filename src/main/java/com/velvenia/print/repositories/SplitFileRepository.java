/*
 * Produces the split parts of a document's PDF by passing the downloaded bytes through up to three
 * stages: optional remote compatibility processing, optional page-range extraction, and splitting
 * by the print options. After each stage the current bytes are saved to the debug store under the
 * document id, and each resulting part is saved as well.
 */
package com.velvenia.print.repositories;

import com.codepoetics.protonpack.StreamUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.print.DebugFilesRepository;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.postprocessing.PdfPageExtractor;
import com.velvenia.print.postprocessing.PdfSplitter;
import com.velvenia.print.postprocessing.PrintOptions;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.print.sources.FileSource;

import okio.ByteString;

import org.jspecify.annotations.Nullable;

/**
 * Gets split PDF file, with the defined print options
 */
@Singleton
public class SplitFileRepository {

    private final FileRepository fileRepository;
    private final PdfSplitter pdfSplitter;
    private final PdfPageExtractor pdfPageExtractor;
    private final DebugFilesRepository debugFilesRepository;
    private final RemoteFileProcessing remoteFileProcessing;

    @Inject
    public SplitFileRepository(FileRepository fileRepository,
                               PdfSplitter pdfSplitter,
                               PdfPageExtractor pdfPageExtractor,
                               DebugFilesRepository debugFilesRepository,
                               RemoteFileProcessing remoteFileProcessing) {
        this.fileRepository = fileRepository;
        this.pdfSplitter = pdfSplitter;
        this.pdfPageExtractor = pdfPageExtractor;
        this.debugFilesRepository = debugFilesRepository;
        this.remoteFileProcessing = remoteFileProcessing;
    }

    public SplitFile get(FileSource source, PrintOptions options, @Nullable DocumentSettings documentSettings) {
        ByteString fileContent = fileRepository.get(source);
        debugFilesRepository.saveFile(options.documentId, "downloaded.pdf", fileContent);

        // Boolean.TRUE.equals treats a null extendedCompatibility as false. Processing runs before
        // page extraction, so the ranges select pages of the processed file.
        if (documentSettings != null && Boolean.TRUE.equals(documentSettings.extendedCompatibility())) {
            fileContent = remoteFileProcessing.process(fileContent);
            debugFilesRepository.saveFile(options.documentId, "processed.pdf", fileContent);
        }

        // Ranges apply only when settings exist and pageRanges is non-null; otherwise every page
        // goes to the splitter.
        if (documentSettings != null && documentSettings.pageRanges() != null) {
            fileContent = pdfPageExtractor.extract(fileContent, documentSettings.pageRanges());
            debugFilesRepository.saveFile(options.documentId, "page-range-extracted.pdf", fileContent);
        }

        SplitFile splitFile = pdfSplitter.split(fileContent, options);

        // Parts are saved with zero-based names, so a three-part split writes part-0.pdf,
        // part-1.pdf and part-2.pdf.
        StreamUtils.zipWithIndex(splitFile.parts().stream())
                .forEach(partIndexed -> {
                    String name = "part-%d.pdf".formatted(partIndexed.getIndex());
                    SplitFile.Part part = partIndexed.getValue();
                    debugFilesRepository.saveFile(options.documentId, name, part.contents());
                });

        return splitFile;
    }

}
