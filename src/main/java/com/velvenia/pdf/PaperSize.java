package com.velvenia.pdf;

import java.math.BigDecimal;

/**
 * A page size in PDF points (1/72 inch).
 */
public record PaperSize(BigDecimal width, BigDecimal height) { }
