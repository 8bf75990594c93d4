/*
 * Wraps a parsed IPP packet and gives typed access to its attribute groups. A missing group or
 * attribute comes back as an empty Optional, an empty list or false, never as null. Success is
 * judged by JippStatusChecker from the packet's status code. The status message falls back to an
 * empty string.
 */
package com.velvenia.print.ipp.transport;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.encoding.AttributeGroup;
import com.hp.jipp.encoding.AttributeType;
import com.hp.jipp.encoding.IppPacket;
import com.hp.jipp.encoding.Tag;
import com.hp.jipp.encoding.Text;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.JippStatusChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class Response {
    private final IppPacket packet;

    Response(IppPacket packet) {
        this.packet = packet;
    }

    /**
     * Returns the first value of an attribute of the response
     *
     * @param groupTag  of the attribute: operation, printer, job usually
     * @param attribute  with type information
     * @return the first value of the attribute, if present
     */
    public <T> Optional<T> getValue(Tag groupTag, AttributeType<T> attribute) {
        return getGroup(groupTag)
                .map(g -> g.get(attribute))
                .map(Attribute::getValue);
    }

    public <T> List<T> getValues(Tag groupTag, AttributeType<T> attribute) {
        return getGroup(groupTag)
                .<List<T>>map(g -> g.get(attribute))
                .orElseGet(Collections::emptyList);
    }

    public List<Attribute<?>> getAttributes(Tag groupTag) {
        return getGroup(groupTag)
                .<List<Attribute<?>>>map(ArrayList::new)
                .orElseGet(Collections::emptyList);
    }

    public boolean isSuccessful() {
        return JippStatusChecker.isSuccessful(packet.getStatus());
    }

    public String getStatusMessage() {
        return getValue(Tag.operationAttributes,
                Types.statusMessage)
                .map(Text::getValue)
                .orElse("");
    }

    public <T> boolean isPresent(Tag groupTag, AttributeType<T> attribute) {
        return getGroup(groupTag)
                .map(g -> g.get(attribute) != null)
                .orElse(false);
    }

    private Optional<AttributeGroup> getGroup(Tag groupTag) {
        // packet.get returns null when the packet has no group with this tag.
        return Optional.ofNullable(packet.get(groupTag));
    }

    @Override
    public String toString() {
        return packet.toString();
    }
}
