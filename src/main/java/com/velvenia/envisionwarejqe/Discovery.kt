package com.velvenia.envisionwarejqe

import java.net.DatagramPacket
import java.net.DatagramSocket

internal data class RunningState(
    val thread: Thread,
    val socket: DatagramSocket,
)

/**
 * Adds the address of every JQE server whose UDP announcement reaches the socket. Blocks until the
 * socket is closed, which ends it with an exception.
 */
internal fun discover(socket: DatagramSocket, foundHosts: MutableSet<String>) {
    val packet = DatagramPacket(ByteArray(1024), 1024)
    while (true) {
        socket.receive(packet)
        foundHosts.add(packet.address.hostAddress)
    }
}
