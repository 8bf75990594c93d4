/*
 * Duplex modes: one-sided, or two-sided along the long or short edge.
 */
package com.velvenia.print.models;

public enum Duplex {
    DUPLEX_NONE,
    DUPLEX_LONG_EDGE,
    DUPLEX_SHORT_EDGE
}
