/*
 * Keeps one database row per device id, recording its printer URI and whether it supports
 * available paper formats. initializeMetadata walks the physical devices from the DeviceRegistry
 * and reads the stored rows for all ids of each device in one query. It then rewrites rows that
 * are missing or point at a different URI. Writes are upserts keyed on the device id. Reads and
 * writes log SQL errors instead of throwing, so callers see missing data or a skipped write.
 */
package com.velvenia.registry;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.logging.Log;
import com.velvenia.registry.sql.Database;
import com.velvenia.registry.sql.InsertManipulation;
import com.velvenia.registry.sql.Query;
import com.velvenia.registry.sql.UpsertManipulation;
import com.velvenia.utils.json.JsonKeyValuePair;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

@Singleton
public final class DeviceMetadataRegistry {
    private static final String TABLE_NAME = "device_metadata";
    private static final String DEVICE_ID = "deviceId";
    private static final String PRINTER_URI = "printerUri";
    private static final String SUPPORTS_AVAILABLE_PAPER_FORMATS = "supportsAvailablePaperFormats";

    @Inject
    private Database database;
    @Inject
    private DeviceRegistry deviceRegistry;

    /**
     * Rewritten rows get supportsAvailablePaperFormats reset to false, so a device whose printer
     * URI changed needs that flag set again through updateDeviceMetadata.
     */
    public void initializeMetadata() {
        for (PhysicalDevice physicalDevice : deviceRegistry.getDevices().getPhysicalDevices()) {
            Set<DeviceId> deviceIds = physicalDevice.getDeviceIds();
            Map<DeviceId, DeviceMetadata> metadata = getDeviceMetadata(deviceIds);

            URI printerUri = physicalDevice.getPrinterUri();

            deviceIds.stream()
                    .filter(deviceId -> {
                        DeviceMetadata deviceMetadata = metadata.get(deviceId);
                        return shouldInitializeMetadata(deviceMetadata, printerUri);
                    })
                    .forEach(deviceId -> updateDeviceMetadata(deviceId, printerUri, false));
        }
    }

    /**
     * A missing row, or a stored URI not equal to the device's current one, triggers a rewrite.
     * Equal URIs leave the row and its paper format flag untouched.
     */
    private boolean shouldInitializeMetadata(@Nullable DeviceMetadata deviceMetadata, URI currentPrinterUri) {
        return deviceMetadata == null || !deviceMetadata.printerUri().equals(currentPrinterUri);
    }

    /**
     * Inserts the row, or overwrites printerUri and supportsAvailablePaperFormats for an existing
     * device id. On SQL error the write is skipped and only a log entry remains.
     */
    public void updateDeviceMetadata(DeviceId deviceId, URI printerUri, boolean supportsPaperFormats) {
        try {
            var updateMap = new HashMap<String, InsertManipulation.Value>();
            updateMap.put(PRINTER_URI, InsertManipulation.Value.of(printerUri.toString()));
            updateMap.put(SUPPORTS_AVAILABLE_PAPER_FORMATS, InsertManipulation.Value.of(supportsPaperFormats));

            var query = new UpsertManipulation(
                    TABLE_NAME,
                    DEVICE_ID,
                    InsertManipulation.Value.of(deviceId.toString()),
                    updateMap
            );

            database.executeQuery(query);
        } catch (SQLException e) {
            Log.error(e, "sql_error",
                    JsonKeyValuePair.kv("operation", "SetSupportsAvailablePaperFormats"),
                    JsonKeyValuePair.kv("deviceId", deviceId.toString())
            );
        }
    }

    /**
     * On SQL error this logs and returns an empty map, so a failed read looks like no rows.
     * initializeMetadata then rewrites every id of that device.
     */
    public Map<DeviceId, DeviceMetadata> getDeviceMetadata(Set<DeviceId> deviceIds) {
        try {
            return database.executeQuery(new DeviceMetadataQuery(deviceIds));
        } catch (SQLException e) {
            Log.error(e, "sql_error", JsonKeyValuePair.kv("operation", "GetDeviceMetadata"));
            return Map.of();
        }
    }

    /**
     * False when the device has no row or when the read failed, because both give an empty map
     * here.
     */
    public boolean supportsAvailablePaperFormats(DeviceId deviceId) {
        Map<DeviceId, DeviceMetadata> metadata = getDeviceMetadata(Set.of(deviceId));
        return Optional.ofNullable(metadata.get(deviceId))
                .map(DeviceMetadata::supportsAvailablePaperFormats)
                .orElse(false);
    }

    @Builder
    public record DeviceMetadata(
            DeviceId deviceId,
            URI printerUri,
            boolean supportsAvailablePaperFormats
    ) {}

    private static final class DeviceMetadataQuery implements Query<Map<DeviceId, DeviceMetadata>> {
        public Set<DeviceId> deviceIds;
        public DeviceMetadataQuery(Set<DeviceId> deviceIds) {
            this.deviceIds = deviceIds;
        }

        /**
         * Adds one placeholder per id; for example, three ids give "SELECT * FROM device_metadata
         * WHERE deviceId IN (?, ?, ?)". addParameters binds them by iterating the same set, so
         * count and order match.
         */
        @Override
        public String getSql() {
            String placeholders = String.join(", ", deviceIds.stream().map(id -> "?").toArray(String[]::new));
            return String.format("SELECT * FROM %s WHERE %s IN (%s)", TABLE_NAME, DEVICE_ID, placeholders);
        }

        @Override
        public void addParameters(PreparedStatement statement) throws SQLException {
            // JDBC parameter indexes start at 1.
            var i = 1;
            for (DeviceId deviceId : deviceIds) {
                statement.setString(i, deviceId.toString());
                ++i;
            }
        }

        @Override
        public Map<DeviceId, DeviceMetadata> retrieve(ResultSet resultSet) throws SQLException {
            Map<DeviceId, DeviceMetadata> result = new HashMap<>();
            while(resultSet.next()) {
                DeviceId deviceId = new DeviceId(resultSet.getString(DEVICE_ID));
                URI printerUri = URI.create(resultSet.getString(PRINTER_URI));
                boolean supportsAvailablePaperFormats = resultSet.getBoolean(SUPPORTS_AVAILABLE_PAPER_FORMATS);
                result.put(deviceId, DeviceMetadata.builder()
                        .deviceId(deviceId)
                        .printerUri(printerUri)
                        .supportsAvailablePaperFormats(supportsAvailablePaperFormats)
                        .build());
            }

            return result;
        }
    }
}
