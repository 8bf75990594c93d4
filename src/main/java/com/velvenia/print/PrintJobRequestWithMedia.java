package com.velvenia.print;

import com.velvenia.print.media.MediaWithData;
import com.velvenia.print.models.PrintJobRequest;

/**
 * A print job request with its media typed so the data can be read and the media closed after
 * printing.
 */
public record PrintJobRequestWithMedia(PrintJobRequest request, MediaWithData media) {
}
