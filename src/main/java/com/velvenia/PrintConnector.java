/*
 * Bootstraps the connector as both a Guice module and a runnable service: configure installs the
 * feature modules, run sets up encryption and the token supplier and then starts the injected
 * services in a fixed order, and stopAux shuts them down once. Every service started in run goes
 * through the one ServiceStartup instance, and stopAux later calls stopAll on that same instance.
 * The socket service starts before migration, claiming and device loading, while the remaining
 * services start only after devices and their metadata are fetched. The isStopping flag is shared
 * by stop and stopAux, so only the first shutdown request does any work.
 */
package com.velvenia;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.connection.NewIpsConnectionTest;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.encryption.EncryptionUtils;
import com.velvenia.encryption.KeyService;
import com.velvenia.envisionware.EnvisionwarePriceSync;
import com.velvenia.event.EventHandlerService;
import com.velvenia.event.service.RemoteLoggingService;
import com.velvenia.event.service.TimeSyncService;
import com.velvenia.event.socket.SocketService;
import com.velvenia.heartbeat.ConnectorHeartbeat;
import com.velvenia.logging.Log;
import com.velvenia.metrics.ConnectorMetrics;
import com.velvenia.microsoft.MicrosoftAccessTokenSupplier;
import com.velvenia.microsoft.MicrosoftAuthentication;
import com.velvenia.migration.ConnectorMigration;
import com.velvenia.modules.EventModule;
import com.velvenia.modules.FileModule;
import com.velvenia.modules.OldConfigModule;
import com.velvenia.modules.ProbeModule;
import com.velvenia.modules.QueueModule;
import com.velvenia.modules.TaskModule;
import com.velvenia.print.tracking.PrinterTrackingService;
import com.velvenia.registry.DeviceMetadataRegistry;
import com.velvenia.service.Service;
import com.velvenia.startup.ConnectorClaiming;
import com.velvenia.startup.ConnectorStartupUpdate;
import com.velvenia.startup.DeviceDescriptions;
import com.velvenia.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class PrintConnector extends AbstractModule implements Service {

    public static class AlreadyStopping extends Exception {
        /* Thrown to indicate that stop has already been called. */
    }

    /**
     * Flips to true on the first stop request and is never reset in this class, so an instance can
     * be stopped only once.
     */
    private final AtomicBoolean isStopping = new AtomicBoolean(false);

    @Inject
    private TimeSyncService timeSyncService;

    @Inject
    private SocketService socketService;

    @Inject
    private EventHandlerService eventHandlerService;

    @Inject
    private RemoteLoggingService remoteLoggingService;

    @Inject
    private TaskRunnerService taskRunnerService;

    @Inject
    private PrinterTrackingService printerTrackingService;

    @Inject
    private ConnectorMetrics metrics;

    @Inject
    private KeyService keyService;

    @Inject
    private ConnectorMigration connectorMigration;

    @Inject
    private ConnectorStartupUpdate connectorStartupUpdate;

    @Inject
    private ConnectorClaiming connectorClaiming;

    @Inject
    private DeviceRegistry deviceRegistry;

    @Inject
    private DeviceMetadataRegistry deviceMetadataRegistry;

    @Inject
    private ConnectorHeartbeat connectorHeartbeat;

    @Inject
    private DeviceDescriptions deviceDescriptions;

    @Inject
    private EnvisionwarePriceSync envisionwarePriceSync;

    @Inject
    private MicrosoftAuthentication microsoftAuthentication;

    @Inject
    private NewIpsConnectionTest newIpsConnectionTest;

    /**
     * One instance serves both every start call in run and the stopAll call in stopAux, so
     * shutdown goes through the same object that started the services.
     */
    private final ServiceStartup serviceStartup = new ServiceStartup();

    @Override
    public void configure() {
        /* Guice Configuration. */

        install(new EventModule());
        install(new OldConfigModule());
        install(new QueueModule());
        install(new TaskModule());
        install(new FileModule());
        install(new ProbeModule());
    }

    @Override
    public void run() {

        // Static setup runs first, ahead of every service start in this method.
        EncryptionUtils.initialize();

        MicrosoftAccessTokenSupplier.initialize(microsoftAuthentication);

        // The socket service is the only one started before migration, claiming and device
        // loading; all later services wait until device data is loaded.
        serviceStartup.start(socketService);

        connectorMigration.migrateIfNeeded();

        // Ensure connector is claimed.
        connectorClaiming.claimConnector();

        // Devices are fetched and then their metadata initialized, both before the key service and
        // the services after it start.
        deviceRegistry.fetchDevices();
        deviceMetadataRegistry.initializeMetadata();

        serviceStartup.start(keyService);
        serviceStartup.start(connectorStartupUpdate);
        serviceStartup.start(taskRunnerService);
        serviceStartup.start(deviceDescriptions);
        serviceStartup.start(printerTrackingService);
        serviceStartup.start(timeSyncService);
        serviceStartup.start(remoteLoggingService);
        serviceStartup.start(eventHandlerService);
        serviceStartup.start(metrics);
        serviceStartup.start(connectorHeartbeat);
        serviceStartup.start(envisionwarePriceSync);
        serviceStartup.start(newIpsConnectionTest);

        Log.info("connector_services_started");
    }

    public void stopAux() throws AlreadyStopping {
        /* Stops the connector using an AtomicBoolean to protect against race condition. */
        boolean wasAlreadyStopping = isStopping.getAndSet(true);
        if (wasAlreadyStopping) {
            throw new AlreadyStopping();
        }
        Log.info("connector_stopping");
        // Services are stopped first, then the shared global executor, and only then is completion
        // logged.
        serviceStartup.stopAll();
        ThreadUtils.shutdownGlobalExecutor();
        Log.info("connector_stopped");
    }

    @Override
    public void stop() {
        // See Service.stop().
        try {
            // AlreadyStopping is swallowed here, so repeated or concurrent stop calls return
            // quietly; only direct callers of stopAux see the exception.
            stopAux();
        } catch (AlreadyStopping ignored) {}
    }
}
