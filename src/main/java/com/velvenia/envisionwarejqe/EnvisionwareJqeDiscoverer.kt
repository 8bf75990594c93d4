/*
 * Binds UDP port 17833 and runs discover() on a background thread, which fills a shared set that
 * callers read as copies. start() and stop() must alternate; each throws IllegalStateException
 * when called out of turn.
 */
package com.velvenia.envisionwarejqe

import java.net.DatagramSocket
import java.util.concurrent.ConcurrentSkipListSet

class EnvisionwareJqeDiscoverer {
    /**
     * Concurrent, because the discovery thread writes it while callers of foundHosts() read it.
     */
    private val foundHosts: MutableSet<String> = ConcurrentSkipListSet()
    private var runningState: RunningState? = null

    fun start() {
        if (runningState != null) error("Already running")
        val socket = DatagramSocket(17833)
        val thread = Thread {
            try {
                discover(socket, foundHosts)
            } catch (
                @Suppress("TooGenericExceptionCaught") e: Exception,
            ) {
                // Closing the socket in stop() ends discovery with an exception
            }
        }
        thread.start()
        runningState = RunningState(
            thread = thread,
            socket = socket
        )
    }

    fun stop() {
        val state = runningState ?: error("Not running")
        state.socket.close()
        state.thread.interrupt()
        runningState = null
    }

    fun foundHosts(): Set<String> {
        // A copy, so later additions never change what the caller holds.
        return foundHosts.toSet()
    }

}
