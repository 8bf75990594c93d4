package com.velvenia.modules;

import com.google.inject.AbstractModule;
import com.velvenia.config.OldConfigOrException;

/**
 * The old connector's config, read once, for the migration.
 */
public class OldConfigModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(OldConfigOrException.class);
    }
}
