package com.velvenia.print.ipp.transport;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Runs the call asynchronously; a failure of the call is the cause of get()'s ExecutionException.
 * Interrupting the waiting thread cancels the call.
 */
class ResponseFuture extends CompletableFuture<Response> implements Callback {
    private final Call call;

    ResponseFuture(Call call) {
        this.call = call;
        call.enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        completeExceptionally(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        complete(response);
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        try {
            return super.get();
        } catch (InterruptedException e) {
            call.cancel();
            throw e;
        }
    }
}
