/*
 * Carries the documents, target printer and optional user id and settings for one submission,
 * together with a task id that is created per instance.
 */
package com.velvenia.print.model;

import com.velvenia.device.DeviceId;
import com.velvenia.model.LogContextAttribtute;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentSettings;

import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public class SubmitDocumentsJob {
	public SubmitDocumentsJob(List<Document> documents, DeviceId printerId, @Nullable String envisionwareUserId, @Nullable List<DocumentSettings> documentSettings) {
		this.documents = documents;
		this.printerId = printerId;
		this.envisionwareUserId = envisionwareUserId;
        this.documentSettings = documentSettings;
    }
	
	/**
	 * Generated once when the object is built, so two jobs with identical inputs still get
	 * different task ids.
	 */
	public final UUID taskId = UUID.randomUUID();
	/**
	 * Tagged so that the printer id is attached to the log context.
	 */
	@LogContextAttribtute("printerId")
	public final DeviceId printerId;
	/**
	 * Holds the caller's list as given, without a defensive copy.
	 */
	public final List<Document> documents;
	public final @Nullable String envisionwareUserId;
	public final @Nullable List<DocumentSettings> documentSettings;
}
