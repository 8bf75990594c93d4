/*
 * Builds a Print-Job request from a job request and the printer's capabilities, and turns the
 * reply into a PrintJob that holds the job id the printer assigned. Operation attributes name the
 * job and the document, give the document's MIME type and set ipp-attribute-fidelity. Job
 * attributes come from the settings. Copies, media-col, duplex, colour and page ranges are always
 * added, and scaling is added only when its shouldSet allows. The document itself is not an
 * attribute; it is returned through getMedia.
 */
package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.Attribute;
import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.convert.ColorAttribute;
import com.velvenia.print.ipp.convert.ConditionalModelAttribute;
import com.velvenia.print.ipp.convert.CopiesAttribute;
import com.velvenia.print.ipp.convert.DuplexAttribute;
import com.velvenia.print.ipp.convert.MediaColAttribute;
import com.velvenia.print.ipp.convert.ModelAttribute;
import com.velvenia.print.ipp.convert.PageRangesAttribute;
import com.velvenia.print.ipp.convert.ScalingAttribute;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.Media;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobRequest;
import com.velvenia.print.models.PrinterCapabilities;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SubmitRequest extends OperationRequest<PrintJob> {
    private final Media media;

    public SubmitRequest(PrintJobRequest jobRequest, PrinterCapabilities capabilities) {
        // The media is kept so that getMedia can return it. Its MIME type also becomes the
        // document-format attribute.
        media = jobRequest.media;
        addOperationAttributes(jobRequest);
        addJobAttributes(jobRequest.settings, capabilities);
    }

    private void addOperationAttributes(PrintJobRequest jobRequest) {
        addAttributes(Tag.operationAttributes,

                Types.jobName.of(jobRequest.name),
                Types.ippAttributeFidelity.of(true),
                Types.requestingUserName.of(jobRequest.username),

                Types.documentName.of(jobRequest.name),
                Types.documentFormat.of(jobRequest.media.getMimeType().toString())
        );
    }

    private void addJobAttributes(PrintJobRequest.Settings settings, PrinterCapabilities capabilities) {
        addAttributes(Tag.jobAttributes, asAttributes(settings, capabilities));
    }

    private List<Attribute<?>> asAttributes(PrintJobRequest.Settings settings, PrinterCapabilities capabilities) {
        // Required attributes are placed before conditional ones, and the job attributes are added
        // in that order.
        return Stream.of(
                        getRequiredAttributes(settings,
                                capabilities),
                        getConditionalAttributes(settings))
                .flatMap(a -> a)
                .map(ModelAttribute::getAttribute)
                .collect(Collectors.toList());
    }

    private Stream<ModelAttribute<?>> getRequiredAttributes(PrintJobRequest.Settings settings, PrinterCapabilities capabilities) {
        return Stream.of(
                new CopiesAttribute(settings.numberOfCopies),
                new MediaColAttribute(settings.paperFormat.toIppMediaSize(), settings.margins, capabilities),
                new DuplexAttribute(settings.duplex),
                new ColorAttribute(settings.color),
                new PageRangesAttribute(settings.totalPages)
        );
    }

    private Stream<ModelAttribute<?>> getConditionalAttributes(PrintJobRequest.Settings settings) {
        return Stream.of(
                new ScalingAttribute(settings.scaling))
                .filter(ConditionalModelAttribute::shouldSet)
                .map(a -> a);
    }

    @Override
    public Duration getTimeout() {
        return Duration.of(5, ChronoUnit.MINUTES);
    }

    @Override
    public Operation getOperation() {
        return Operation.printJob;
    }

    @Override
    public Optional<Media> getMedia() {
        return Optional.of(this.media);
    }

    @Override
    public Function<Response, PrintJob> getResponseConverter() {
        return response -> {
            // A reply with no job-id in the job-attributes group throws NoSuchElementException.
            // The integer id is kept as a string, so 42 becomes "42", which CancelJobRequest later
            // parses back.
            var jobId = response.getValue(Tag.jobAttributes, Types.jobId).orElseThrow().toString();
            return new PrintJob(jobId);
        };
    }
}
