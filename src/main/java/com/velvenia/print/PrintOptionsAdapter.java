/*
 * Builds postprocessing options for a document: the margin is converted from millimetres to
 * points, scaling is always on, and the page count per part depends on the copy count.
 */
package com.velvenia.print;

import com.google.inject.Singleton;
import com.velvenia.print.postprocessing.PrintOptions;
import com.velvenia.print.postprocessing.model.Unit;

import org.jspecify.annotations.Nullable;

@Singleton
public class PrintOptionsAdapter {

    public PrintOptions getAsPrintOptions(Document document, @Nullable DocumentSettings documentSettings) {
        return PrintOptions.builder()
                .documentId(document.documentId())
                .margin(Unit.MILLI_METER.toPoints(document.margins().toMillimetres()))
                .pagesPerPart(getPagesPerPart(document, documentSettings))
                .shouldScale(true)
                .build();
    }

    private int getPagesPerPart(Document document, @Nullable DocumentSettings documentSettings) {
        // Copies come from the same override rule as the print request. More than one copy gives
        // 0, anything else gives 10; for example, 3 copies give 0 and 1 copy gives 10.
        int copies = document.getCopies(documentSettings);
        if (copies > 1) {
            return 0;
        }

        return 10;
    }
}
