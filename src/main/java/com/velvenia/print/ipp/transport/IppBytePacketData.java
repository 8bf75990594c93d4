package com.velvenia.print.ipp.transport;

import com.hp.jipp.encoding.IppPacket;

/**
 * An IPP request packet with the document bytes sent after it (empty for most operations).
 */
final class IppBytePacketData {
    private final IppPacket packet;
    private final byte[] data;

    IppBytePacketData(IppPacket packet, byte[] data) {
        this.packet = packet;
        this.data = data;
    }

    IppPacket getPacket() {
        return packet;
    }

    byte[] getData() {
        return data;
    }
}
