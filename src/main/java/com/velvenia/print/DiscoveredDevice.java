package com.velvenia.print;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * A printer found by a provider, with what it can print.
 */
public record DiscoveredDevice(
        URI uri,
        @Nullable URI serverUri,
        String name,
        DiscoveredCapabilities capabilities
) {
}
