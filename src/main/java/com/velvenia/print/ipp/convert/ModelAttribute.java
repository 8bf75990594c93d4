package com.velvenia.print.ipp.convert;

import com.hp.jipp.encoding.Attribute;

/**
 * A job setting of ours as the IPP job attribute that asks for it.
 */
public interface ModelAttribute<T> {
    Attribute<T> getAttribute();
}
