-- Tables of the connector's SQLite database (registry.sql.Database runs this at every start).
CREATE TABLE IF NOT EXISTS log_entries_v2 (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    json TEXT NOT NULL,
    next_batch INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS device_metadata (
    deviceId TEXT PRIMARY KEY,
    printerUri TEXT NOT NULL,
    supportsAvailablePaperFormats INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS submitted_jobs (
    idempotency_key TEXT PRIMARY KEY
);
