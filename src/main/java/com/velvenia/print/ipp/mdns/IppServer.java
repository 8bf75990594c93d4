package com.velvenia.print.ipp.mdns;

import java.net.URI;

/**
 * An IPP service announced over mDNS: its instance name and the root URI of its host and port.
 */
public record IppServer(String name, URI uri) {
}
