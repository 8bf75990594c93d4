package com.velvenia.pdf;

/**
 * The bytes of one JPEG that becomes a PDF page.
 */
public record JpegImage(byte[] bytes) { }
