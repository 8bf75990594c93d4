package com.velvenia.print.ipp.convert;

/**
 * A job attribute that is only sent when shouldSet() says so.
 */
public interface ConditionalModelAttribute<T> extends ModelAttribute<T> {
    boolean shouldSet();
}
