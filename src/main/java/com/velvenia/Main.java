package com.velvenia;

import com.google.inject.Guice;
import com.velvenia.environment.Environment;
import com.velvenia.logging.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Starts the connector and keeps the process alive; a shutdown stops it. A failed start ends the
 * process with exit code 1 so that it is restarted.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        Environment.logInfo();
        PrintConnector connector = Guice.createInjector(new PrintConnector()).getInstance(PrintConnector.class);
        Runtime.getRuntime().addShutdownHook(new Thread(connector::stop, "shutdown"));
        try {
            connector.run();
        } catch (Exception e) {
            Log.error(e, "connector_start_failed");
            connector.stop();
            Environment.restartConnector(1);
        }
        // The process ends through Environment.restartConnector or a signal.
        new CountDownLatch(1).await();
    }
}
