/*
 * Adds Probe and LocalDevicesDiscovery to the same SingleEventHandler set that EventModule fills,
 * so they are injected together with the command handlers.
 */
package com.velvenia.modules;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.velvenia.aspects.SingleEventHandler;
import com.velvenia.probe.LocalDevicesDiscovery;
import com.velvenia.probe.Probe;

/**
 * The handlers that probe a URI and discover local devices.
 */
public class ProbeModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder<SingleEventHandler> handlers = Multibinder.newSetBinder(binder(), SingleEventHandler.class);
        handlers.addBinding().to(Probe.class);
        handlers.addBinding().to(LocalDevicesDiscovery.class);
    }
}
