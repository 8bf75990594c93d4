/*
 * Asks the printer, with Get-Printer-Attributes, which media is loaded and maps each reported name
 * to a known PaperFormat. Names with no PaperFormat are dropped. Duplicates are removed, keeping
 * the order in which they were first seen, so two trays holding the same paper give one entry. A
 * response without media-ready gives an empty list.
 */
package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.KeywordOrName;
import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.Types;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.ipp.transport.Response;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class PaperFormatsRequest extends OperationRequest<List<PaperFormat>> {

    public PaperFormatsRequest() {
        // requested-attributes limits the reply to the media-ready attribute alone.
        addAttribute(Tag.operationAttributes, Types.requestedAttributes.of(Types.mediaReady.getName()));
    }

    @Override
    public Operation getOperation() {
        return Operation.getPrinterAttributes;
    }

    @Override
    public Function<Response, List<PaperFormat>> getResponseConverter() {
        return new Converter();
    }

    private static class Converter implements Function<Response, List<PaperFormat>> {

        private List<PaperFormat> convertMediaReady(Response response) {
            return response.getValues(Tag.printerAttributes, Types.mediaReady).stream()
                    .map(KeywordOrName::asString)
                    .map(PaperFormat::fromIppName)
                    .flatMap(Optional::stream)
                    .distinct()
                    .toList();
        }

        @Override
        public List<PaperFormat> apply(Response response) {
            if (response.isPresent(Tag.printerAttributes, Types.mediaReady))
                return convertMediaReady(response);
            else
                return List.of();
        }
    }
}
