package com.velvenia.environment;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Optional;

/**
 * What Environment reads from and writes to the machine it runs on.
 */
public interface OsEnvironment {

    Path getApplicationDirectory();

    String getGhostScriptExecutablePath();

    String getOsArch();

    JsonObject getExtraOsInfo();

    Optional<String> getStoredValue(StoredValue value);

    String getApplicationId();

    void updateMachineId(String machineId);

    void updateValuesForMigration(String machineId, String connectorId, String apiKeyId, String apiKey);

    void removeApplicationId();

    void restartConnector(int exitCode);
}
