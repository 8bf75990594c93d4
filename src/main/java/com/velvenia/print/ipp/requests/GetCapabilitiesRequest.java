/*
 * Builds a Get-Printer-Attributes request and converts its reply into a
 * PrinterCapabilitiesBuilder. Every resolver from CapabilityResolver.all() writes its own fields
 * into one shared builder, in list order.
 */
package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.capability_resolvers.CapabilityResolver;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrinterCapabilitiesBuilder;

import java.util.function.Function;

/**
 * Reads all printer attributes; every capability resolver fills its part of the builder.
 */
public class GetCapabilitiesRequest extends OperationRequest<PrinterCapabilitiesBuilder> {

    public GetCapabilitiesRequest() {
        // Asking for "all" gives the resolvers every attribute, including the raw ones that
        // AttributesResolver copies.
        addAttribute(Tag.operationAttributes, Types.requestedAttributes.of("all"));
    }

    @Override
    public Operation getOperation() {
        return Operation.getPrinterAttributes;
    }

    @Override
    public Function<Response, PrinterCapabilitiesBuilder> getResponseConverter() {
        return response -> {
            var builder = new PrinterCapabilitiesBuilder();
            // Each response gets a fresh builder, and AttributesResolver, being last in the list,
            // fills the raw map after the typed fields are set.
            CapabilityResolver.all().forEach(resolver -> resolver.resolve(builder, response));
            return builder;
        };
    }
}
