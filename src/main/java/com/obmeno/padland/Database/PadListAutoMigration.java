/*
 * Moves the schema from version 8 to 9 by adding an integer cryptpad column to padland_servers,
 * with existing rows defaulting to 0.
 */
package com.obmeno.padland.Database;

import androidx.room.migration.Migration;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

final class PadListAutoMigration extends Migration {
    public PadListAutoMigration() {
        super(8, 9);
    }

    @Override
    public void migrate(final SQLiteConnection connection) {
        SQLite.execSQL(connection, "ALTER TABLE `padland_servers` ADD COLUMN `cryptpad` INTEGER NOT NULL DEFAULT 0");
    }
}
