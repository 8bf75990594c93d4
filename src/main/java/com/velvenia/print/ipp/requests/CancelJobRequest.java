/*
 * Builds a Cancel-Job operation for one job. The job's string id is parsed back to the integer IPP
 * job-id, which throws NumberFormatException if the id is not numeric. The requesting user is a
 * fixed name. Cancel-Job returns no data, so the converter gives null.
 */
package com.velvenia.print.ipp.requests;

import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.Operation;
import com.hp.jipp.model.Types;
import com.velvenia.print.ipp.transport.Response;
import com.velvenia.print.models.PrintJob;

import java.util.function.Function;

public class CancelJobRequest extends OperationRequest<Void> {
    public CancelJobRequest(PrintJob printJob) {
        addAttributes(Tag.operationAttributes,
                Types.jobId.of(Integer.parseInt(printJob.jobId())),
                Types.requestingUserName.of("PrintClient")
        );
    }

    @Override
    public Operation getOperation() {
        return Operation.cancelJob;
    }

    @Override
    public Function<Response, Void> getResponseConverter() {
        return _response -> {
            return null;
        };
    }
}
