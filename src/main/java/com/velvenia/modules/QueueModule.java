/*
 * Binds one queue instance for each of three task types, so every class that injects, say,
 * Queue<PreparePrintJob> shares that same queue.
 */
package com.velvenia.modules;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.velvenia.print.model.PreparePrintJob;
import com.velvenia.print.model.TrackPrinter;
import com.velvenia.queue.Queue;
import com.velvenia.scan.model.ScanNextPagesJob;

/**
 * One shared queue per task type; the per-printer submit queues live in SubmitQueues.
 */
public class QueueModule extends AbstractModule {
    @Override
    protected void configure() {
        // TypeLiteral is needed because generic type arguments are erased at runtime, so a plain
        // class key could not tell the three queues apart.
        bind(new TypeLiteral<Queue<PreparePrintJob>>() {}).toInstance(new Queue<>());
        bind(new TypeLiteral<Queue<ScanNextPagesJob>>() {}).toInstance(new Queue<>());
        bind(new TypeLiteral<Queue<TrackPrinter>>() {}).toInstance(new Queue<>());
    }
}
