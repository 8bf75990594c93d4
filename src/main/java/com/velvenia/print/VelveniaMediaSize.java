/*
 * Paper size in microns on the Velvenia side. Record equality drives
 * PaperFormat.fromVelveniaMediaSize lookups.
 */
package com.velvenia.print;

public record VelveniaMediaSize(int widthMicrons, int heightMicrons) {}
