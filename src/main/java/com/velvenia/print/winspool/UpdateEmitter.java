/*
 * Turns raw spooler notify entries into a buffered stream of job updates: addUpdate runs each
 * entry through the UpdateBuilder and pushes any result into the emitter captured when the stream
 * is subscribed.
 */
package com.velvenia.print.winspool;

import com.velvenia.print.winspool.api.JobUpdate;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;

public class UpdateEmitter<UpdateType extends JobUpdate<?>> {
    private final Flowable<UpdateType> flowable;
    private final UpdateBuilder<UpdateType> updateBuilder;
    private Emitter<UpdateType> emitter;

    public UpdateEmitter(UpdateBuilder<UpdateType> updateBuilder) {
        this.updateBuilder = updateBuilder;
        // The emitter is assigned only when a subscription runs this lambda, so addUpdate needs a
        // subscriber first; each new subscriber replaces the stored emitter.
        Observable<UpdateType> observable = Observable.create(e -> emitter = e);
        // BUFFER holds every item until the downstream requests it, with no upper bound.
        flowable = observable.toFlowable(BackpressureStrategy.BUFFER);
    }

    public void addUpdate(com.sun.jna.platform.win32.Winspool.PRINTER_NOTIFY_INFO_DATA update) {
        updateBuilder.build(update).ifPresent(emitter::onNext);
    }

    public Flowable<UpdateType> getFlowable() {
        return flowable;
    }
}
