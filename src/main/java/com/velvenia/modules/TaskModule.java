/*
 * Gathers the task subscribers into one Set for TaskRunnerService. It also lets Guice generate
 * SubmitDocumentsTaskFactory, so submit tasks are created at runtime with injected dependencies.
 */
package com.velvenia.modules;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.velvenia.TaskRunnerService;
import com.velvenia.print.postprocessing.PrepareDocumentTask;
import com.velvenia.print.tracking.TrackPrinterTask;
import com.velvenia.scan.task.ScanNextPagesTask;
import com.velvenia.taskqueue.TaskSubscriber;

/**
 * The task subscribers TaskRunnerService runs, and the factory of the per-device submit task.
 */
public class TaskModule extends AbstractModule {
    @Override
    protected void configure() {
        // The TypeLiteral keeps the wildcard type, so subscribers of different detail types all
        // fit in one set keyed as TaskSubscriber<?>.
        Multibinder<TaskSubscriber<?>> subscribers = Multibinder.newSetBinder(binder(), new TypeLiteral<TaskSubscriber<?>>() {});
        subscribers.addBinding().to(PrepareDocumentTask.class);
        subscribers.addBinding().to(ScanNextPagesTask.class);
        subscribers.addBinding().to(TrackPrinterTask.class);

        install(new FactoryModuleBuilder().build(TaskRunnerService.SubmitDocumentsTaskFactory.class));
    }
}
