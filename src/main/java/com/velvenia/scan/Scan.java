package com.velvenia.scan;

import com.velvenia.device.DeviceId;
import com.velvenia.scanner.InputSource;
import com.velvenia.scanner.PaperFormat;
import com.velvenia.scanner.Resolution;

import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A scan as the cloud describes it (SCAN): where and how to scan, and what to do with the pages.
 */
@Value
public class Scan {
    UUID scanId;
    DeviceId deviceId;
    Type type;
    InputSource inputSource;
    Resolution resolution;
    PaperFormat paperFormat;
    UUID previewId;
    /**
     * The file that SCAN_TO_EMAIL pages are uploaded into; absent for copies.
     */
    @Getter(AccessLevel.NONE)
    @Nullable UUID pagedFileId;

    public Optional<UUID> getPagedFileId() {
        return Optional.ofNullable(pagedFileId);
    }

    public enum Type {
        /** Pages are kept on this machine to be printed as the scan's copy. */
        COPY,
        /** Pages are uploaded to the scan's paged file. */
        SCAN_TO_EMAIL
    }
}
