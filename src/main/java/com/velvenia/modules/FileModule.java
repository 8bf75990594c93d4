/*
 * Lets Guice generate ScannedPagesFileSourceFactory, which builds sources from assisted arguments
 * combined with injected dependencies.
 */
package com.velvenia.modules;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.velvenia.print.sources.ScannedPagesFileSourceFactory;

/**
 * The factories of document file sources.
 */
public class FileModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().build(ScannedPagesFileSourceFactory.class));
    }
}
