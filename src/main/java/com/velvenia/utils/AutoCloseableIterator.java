package com.velvenia.utils;

import java.util.Iterator;

/**
 * An iterator over something that holds resources until closed, such as a scanner's pages.
 */
public interface AutoCloseableIterator<T> extends Iterator<T>, AutoCloseable {
}
