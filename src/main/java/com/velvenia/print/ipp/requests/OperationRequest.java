/*
 * Base for IPP operation requests. Subclasses name the operation and add attribute groups in their
 * constructors, and getPacket assembles these with the target printer URI on each call. By default
 * no media is sent and the timeout is thirty seconds.
 */
package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.encoding.DelimiterTag;
import com.hp.jipp.encoding.IppPacket;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.Types;
import com.velvenia.print.models.Media;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A request built from attribute groups; the packet starts with the charset, language and printer
 * URI operation attributes, followed by the attributes added here in their order.
 */
public abstract class OperationRequest<T> implements Request<T> {
    /**
     * The LinkedHashMap keeps groups in first-insertion order. A tag added again appends to its
     * existing list rather than starting a second group.
     */
    private final Map<DelimiterTag, List<Attribute<?>>> groups = new LinkedHashMap<>();

    public abstract Operation getOperation();

    protected void addAttribute(DelimiterTag groupTag, Attribute<?> attribute) {
        groups.computeIfAbsent(groupTag, tag -> new ArrayList<>()).add(attribute);
    }

    protected void addAttributes(DelimiterTag groupTag, Attribute<?>... attributes) {
        addAttributes(groupTag, List.of(attributes));
    }

    protected void addAttributes(DelimiterTag groupTag, List<Attribute<?>> attributes) {
        attributes.forEach(attribute -> addAttribute(groupTag, attribute));
    }

    @Override
    public IppPacket getPacket(URI printerUri) {
        var builder = new IppPacket.Builder(getOperation());
        // The printer URI is given per call, so one request object can be sent to any printer; it
        // is put in before the subclass's groups.
        builder.putOperationAttributes(Types.printerUri.of(printerUri));
        // Groups are written in the map's insertion order, and attributes within a group in the
        // order they were added.
        groups.forEach(builder::putAttributes);
        return builder.build();
    }

    @Override
    public Optional<Media> getMedia() {
        return Optional.empty();
    }

    @Override
    public Duration getTimeout() {
        // Thirty seconds applies to every subclass that does not override this.
        return Duration.ofSeconds(30);
    }
}
