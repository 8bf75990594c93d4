/*
 * Request data for preparing print documents; only documentIds is tagged for the log context, and
 * the user id and per-document settings may be null.
 */
package com.velvenia.print.model;

import com.velvenia.model.LogContextAttribtute;
import com.velvenia.print.DocumentSettings;

import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record PreparePrintJob(
    @LogContextAttribtute("documentIds")
    List<UUID> documentIds,
    @Nullable
    String envisionwareUserId,
    @Nullable
    List<DocumentSettings> documentSettings
) { }
