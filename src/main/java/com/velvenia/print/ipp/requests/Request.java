package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.IppPacket;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.Media;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

/**
 * One IPP operation on a printer and how its response becomes a T.
 */
public interface Request<T> {
    IppPacket getPacket(URI printerUri);

    /**
     * The document sent after the packet, if the operation carries one.
     */
    Optional<Media> getMedia();

    /**
     * How long the whole call may take; longer than the transport's connect timeout.
     */
    Duration getTimeout();

    Function<Response, T> getResponseConverter();
}
