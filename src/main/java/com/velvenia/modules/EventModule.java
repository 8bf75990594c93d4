/*
 * Guice bindings for the event layer. EventSocket and EventService resolve to their implementation
 * classes, and each command handler is added to a shared set of SingleEventHandler that is
 * injected as one Set.
 */
package com.velvenia.modules;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.velvenia.aspects.AbortDocumentHandler;
import com.velvenia.aspects.DeleteMicrosoftAuthenticationHandler;
import com.velvenia.aspects.InitiateMicrosoftAuthenticationHandler;
import com.velvenia.aspects.LockDeviceHandler;
import com.velvenia.aspects.RenewDeviceLockHandler;
import com.velvenia.aspects.RestartConnectorHandler;
import com.velvenia.aspects.ScanNextPagesHandler;
import com.velvenia.aspects.SingleEventHandler;
import com.velvenia.aspects.SubmitDocumentsHandler;
import com.velvenia.aspects.UnlockDeviceHandler;
import com.velvenia.event.service.EventService;
import com.velvenia.event.service.EventServiceImpl;
import com.velvenia.event.socket.EventSocket;
import com.velvenia.event.socket.EventSocketImpl;

/**
 * The event socket and service, and the handlers of incoming commands.
 */
public class EventModule extends AbstractModule {
    @Override
    protected void configure() {
        // No scope is given here, so each injection gets a new instance unless the implementation
        // class declares its own scope.
        bind(EventSocket.class).to(EventSocketImpl.class);
        bind(EventService.class).to(EventServiceImpl.class);

        // Multibinder merges into one Set the additions from every module that adds to it, so
        // ProbeModule's handlers end up in this same set. Binding a new handler class here is all
        // it takes to include it.
        Multibinder<SingleEventHandler> handlers = Multibinder.newSetBinder(binder(), SingleEventHandler.class);
        handlers.addBinding().to(SubmitDocumentsHandler.class);
        handlers.addBinding().to(AbortDocumentHandler.class);
        handlers.addBinding().to(LockDeviceHandler.class);
        handlers.addBinding().to(RenewDeviceLockHandler.class);
        handlers.addBinding().to(UnlockDeviceHandler.class);
        handlers.addBinding().to(ScanNextPagesHandler.class);
        handlers.addBinding().to(InitiateMicrosoftAuthenticationHandler.class);
        handlers.addBinding().to(DeleteMicrosoftAuthenticationHandler.class);
        handlers.addBinding().to(RestartConnectorHandler.class);
    }
}
