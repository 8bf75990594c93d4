package com.velvenia.print.models;

/**
 * A job accepted by a printer, known by the id the printer gave it.
 */
public record PrintJob(String jobId) {
}
