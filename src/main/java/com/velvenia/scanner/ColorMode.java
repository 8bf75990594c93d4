/*
 * Scanner colour modes; Color is the only constant declared.
 */
package com.velvenia.scanner;

public enum ColorMode {
    Color
}
