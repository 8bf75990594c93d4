/*
 * Turns a failure into the reason reported for a document. fromThrowable looks through the whole
 * cause chain. fromIppReasons checks the printer's IPP reason keywords. Both return null when
 * nothing matches.
 */
package com.velvenia.print;

import com.velvenia.encryption.DecryptionException;
import com.velvenia.print.exception.FileDownloaderException;
import com.velvenia.print.exception.PostprocessingException;
import com.velvenia.print.exceptions.ConnectionException;

import java.net.SocketException;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public enum DocumentStateReason {

    PRINTER_OFFLINE,
    PRINTER_FAILURE,
    DOWNLOAD_ERROR,
    DOCUMENT_UNPRINTABLE,
    DOCUMENT_EXPIRED,
    DECRYPTION_ERROR,
    OUT_OF_PAPER;

    public static DocumentStateReason fromThrowable(Throwable throwable) {
        List<Throwable> throwables = ExceptionUtils.getThrowableList(throwable);

        // The checks run in priority order and the first match wins. For example, a chain holding
        // both a PostprocessingException and a SocketException gives DOCUMENT_UNPRINTABLE, not
        // PRINTER_OFFLINE.
        if (anyMatches(throwables, PostprocessingException.class)) {
            return DOCUMENT_UNPRINTABLE;
        }
        if (anyMatches(throwables, FileDownloaderException.class)) {
            return DOWNLOAD_ERROR;
        }

        if (anyMatches(throwables, DecryptionException.class)) {
            return DECRYPTION_ERROR;
        }

        if (anyMatches(throwables, ConnectionException.class) || anyMatches(throwables, SocketException.class)) {
            return PRINTER_OFFLINE;
        }

        // PRINTER_FAILURE, DOCUMENT_EXPIRED and OUT_OF_PAPER are never returned by either method
        // here.
        return null;
    }

    private static boolean anyMatches(List<Throwable> throwables, Class<? extends Throwable> throwable) {
        return throwables
            .stream()
            .anyMatch(throwable::isInstance);
    }

    public static DocumentStateReason fromIppReasons(List<String> ippReasons) {
        // Either keyword alone is enough. Any other list, including an empty one, gives null.
        boolean isDocumentUnprintable =
            ippReasons.contains("document-unprintable-error") || ippReasons.contains("document-format-error");

        if (isDocumentUnprintable) {
            return DOCUMENT_UNPRINTABLE;
        }

        return null;
    }
}
