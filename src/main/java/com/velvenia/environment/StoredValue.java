package com.velvenia.environment;

/**
 * Values the connector keeps between runs, each under its key in the settings file.
 */
public enum StoredValue {
    CONNECTOR_ID("connectorId"),
    API_KEY_ID("apiKeyId"),
    API_KEY("apiKey"),
    MACHINE_ID("machineId"),
    VELVENIA_ENVIRONMENT("environment"),
    /**
     * The id of a connector from before API keys, read for migration and removed after it.
     */
    APPLICATION_ID("applicationId");

    final String key;

    StoredValue(String key) {
        this.key = key;
    }
}
