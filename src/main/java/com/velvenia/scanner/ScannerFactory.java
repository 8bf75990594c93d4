package com.velvenia.scanner;

import com.velvenia.escl.EsclScanner;
import com.velvenia.escl.EsclScannerAdapter;
import com.velvenia.kyocera.KyoceraScanner;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the scanner a settings URI names. The scheme picks the protocol and whether it runs over
 * TLS: escl://host:port/eSCL and escls://... for eSCL (the path is the eSCL root),
 * kyocera://host:port and kyoceras://... for the Kyocera SOAP scan service.
 */
public final class ScannerFactory {
    private ScannerFactory() {
    }

    public static Scanner create(URI uri) {
        return switch (String.valueOf(uri.getScheme())) {
            case "escl" -> new EsclScannerAdapter(new EsclScanner(toHttp(uri, "http", true)));
            case "escls" -> new EsclScannerAdapter(new EsclScanner(toHttp(uri, "https", true)));
            case "kyocera" -> new KyoceraScanner(toHttp(uri, "http", false).toString());
            case "kyoceras" -> new KyoceraScanner(toHttp(uri, "https", false).toString());
            default -> throw new ScannerException("Unsupported scanner URI: " + uri);
        };
    }

    /**
     * Same host, port and path over HTTP. eSCL paths get the trailing slash a base URL needs;
     * Kyocera keeps no path, as its client appends the service path itself.
     */
    private static URI toHttp(URI uri, String scheme, boolean withPath) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (withPath && !path.endsWith("/")) {
            path += "/";
        }
        try {
            return new URI(scheme, null, uri.getHost(), uri.getPort(), withPath ? path : null, null, null);
        } catch (URISyntaxException e) {
            throw new ScannerException(e);
        }
    }
}
