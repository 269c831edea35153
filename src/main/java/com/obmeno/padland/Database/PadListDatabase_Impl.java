/*
 * Wires the pad, pad-group and server tables into a Room database on SQLite. createOpenDelegate
 * supplies the SQL that builds or drops the four tables, and a check that compares each existing
 * table with the expected columns, keys and defaults. onOpen turns on foreign keys and starts the
 * invalidation tracker, which watches the same four table names. The three DAO getters each hand
 * out one lazily built DAO shared by all threads, and the other overrides report auto-migrations
 * and type-converter needs back to Room.
 */
package com.obmeno.padland.Database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pad.PadDao;
import pad.PadDao_Impl;

import padgroup.PadGroupDao;
import padgroup.PadGroupDao_Impl;

import server.ServerDao;
import server.ServerDao_Impl;

public final class PadListDatabase_Impl extends PadListDatabase {
    /**
     * Written once under the lock in getPadDao and read without it; volatile makes a fully set
     * reference visible to other threads before they skip the lock.
     */
    private volatile PadDao _padDao;

    private volatile PadGroupDao _padGroupDao;

    private volatile ServerDao _serverDao;

    /**
     * Builds the callbacks Room calls while opening the file: create on a fresh database, pre- and
     * post-migrate around upgrades, schema validation, then open.
     */
    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // Schema version 9; the first hash string must equal the one createAllTables stores in
        // room_master_table, or Room refuses to open a file whose stored hash matches neither
        // string.
        final RoomOpenDelegate _openCallback = new RoomOpenDelegate(9, "a75b3de7d2ad9ada0e07de2f1fbc5fa3", "959ec2b8a09b8c4c9cdaec5b7a05bc5d") {
            @Override
            public void createAllTables(final SQLiteConnection _db) {

                // Both date columns default to strftime('%s','now'), the current Unix time in
                // whole seconds, so an insert that leaves them out records its own time;
                // access_count starts at 0.
                SQLite.execSQL(_db,"CREATE TABLE IF NOT EXISTS `padlist` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `local_name` TEXT NOT NULL, `server` TEXT NOT NULL, `url` TEXT NOT NULL, `last_used_date` INTEGER NOT NULL DEFAULT (strftime('%s','now')), `create_date` INTEGER NOT NULL DEFAULT (strftime('%s','now')), `access_count` INTEGER NOT NULL DEFAULT 0)");
                SQLite.execSQL(_db,"CREATE TABLE IF NOT EXISTS `padgroups` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL DEFAULT 0, `last_used_date` INTEGER NOT NULL DEFAULT (strftime('%s','now')), `create_date` INTEGER NOT NULL DEFAULT (strftime('%s','now')), `access_count` INTEGER NOT NULL DEFAULT 0)");
                // enabled defaults to 1 while jquery and cryptpad default to 0, so a row inserted
                // with only name, url and padprefix is switched on with both flags off.
                SQLite.execSQL(_db,"CREATE TABLE IF NOT EXISTS `padland_servers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `padprefix` TEXT NOT NULL, `position` INTEGER NOT NULL DEFAULT 0, `jquery` INTEGER NOT NULL DEFAULT 0, `cryptpad` INTEGER NOT NULL DEFAULT 0, `enabled` INTEGER NOT NULL DEFAULT 1)");
                // Link table between groups and pads. The composite key allows each pad at most
                // once per group. Both references use NO ACTION, so with foreign keys on, deleting
                // a pad or group that is still linked here fails until its links are removed.
                SQLite.execSQL(_db,"CREATE TABLE IF NOT EXISTS `padlist_padgroups` (`_id_group` INTEGER NOT NULL, `_id_pad` INTEGER NOT NULL, PRIMARY KEY(`_id_group`, `_id_pad`), FOREIGN KEY(`_id_group`) REFERENCES `padgroups`(`_id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`_id_pad`) REFERENCES `padlist`(`_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                // The hash row uses fixed id 42 with INSERT OR REPLACE, so rerunning creation
                // still leaves one row holding the same hash passed to the delegate above.
                SQLite.execSQL(_db,"CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                SQLite.execSQL(_db,"INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a75b3de7d2ad9ada0e07de2f1fbc5fa3')");
            }

            @Override
            public void dropAllTables(final SQLiteConnection _db) {
                // Drops only the four entity tables; room_master_table stays in place.
                SQLite.execSQL(_db,"DROP TABLE IF EXISTS `padlist`");
                SQLite.execSQL(_db,"DROP TABLE IF EXISTS `padgroups`");
                SQLite.execSQL(_db,"DROP TABLE IF EXISTS `padland_servers`");
                SQLite.execSQL(_db,"DROP TABLE IF EXISTS `padlist_padgroups`");
            }

            @Override
            public void onPostMigrate(final SQLiteConnection _db) {
            }

            @Override
            public void onOpen(final SQLiteConnection _db) {
                // SQLite starts each connection with foreign key enforcement off, so it is
                // switched on here, before tracker setup and any DAO query, so that the
                // padlist_padgroups references are checked.
                SQLite.execSQL(_db,"PRAGMA foreign_keys = ON");
                PadListDatabase_Impl.this.internalInitInvalidationTracker(_db);
            }

            @Override
            public void onCreate(final SQLiteConnection _db) {
            }

            // Runs before any migration and removes the full-text-search sync triggers Room may
            // keep.
            @Override
            public void onPreMigrate(final SQLiteConnection _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Checks the four tables one after another and stops at the first mismatch, returning
            // false with the entity, the expected TableInfo and the one read from the file; it
            // returns true only when all four match.
            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(final SQLiteConnection _db) {
                final HashMap<String, TableInfo.Column> _columnsPad = new HashMap<String, TableInfo.Column>(8);
                // Column arguments are name, type, NOT NULL, primary-key position (0 means not in
                // the key) and default SQL text; _id has position 1 as the sole key column.
                _columnsPad.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPad.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPad.put("local_name", new TableInfo.Column("local_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPad.put("server", new TableInfo.Column("server", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPad.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // This default text must agree with the DDL in createAllTables, so changing a
                // default there without changing it here makes validation fail on a freshly
                // created file.
                _columnsPad.put("last_used_date", new TableInfo.Column("last_used_date", "INTEGER", true, 0, "(strftime('%s','now'))", TableInfo.CREATED_FROM_ENTITY));
                _columnsPad.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, "(strftime('%s','now'))", TableInfo.CREATED_FROM_ENTITY));
                _columnsPad.put("access_count", new TableInfo.Column("access_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPad = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPad = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPad = new TableInfo("padlist", _columnsPad, _foreignKeysPad, _indicesPad);
                // TableInfo.read takes the live table's columns, foreign keys and indices from the
                // open connection so they can be compared with the expected description.
                final TableInfo _existingPad = TableInfo.read(_db, "padlist");
                if (!_infoPad.equals(_existingPad)) {
                    return new RoomOpenDelegate.ValidationResult(false, "padlist(com.obmeno.padland.Database.PadModel.Pad).\n"
                            + " Expected:\n" + _infoPad + "\n"
                            + " Found:\n" + _existingPad);
                }
                final HashMap<String, TableInfo.Column> _columnsPadgroups = new HashMap<String, TableInfo.Column>(6);
                _columnsPadgroups.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPadgroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPadgroups.put("position", new TableInfo.Column("position", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsPadgroups.put("last_used_date", new TableInfo.Column("last_used_date", "INTEGER", true, 0, "(strftime('%s','now'))", TableInfo.CREATED_FROM_ENTITY));
                _columnsPadgroups.put("create_date", new TableInfo.Column("create_date", "INTEGER", true, 0, "(strftime('%s','now'))", TableInfo.CREATED_FROM_ENTITY));
                _columnsPadgroups.put("access_count", new TableInfo.Column("access_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPadgroups = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPadgroups = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPadgroups = new TableInfo("padgroups", _columnsPadgroups, _foreignKeysPadgroups, _indicesPadgroups);
                final TableInfo _existingPadgroups = TableInfo.read(_db, "padgroups");
                if (!_infoPadgroups.equals(_existingPadgroups)) {
                    return new RoomOpenDelegate.ValidationResult(false, "padgroups(com.obmeno.padland.Database.PadGroupModel.PadGroup).\n"
                            + " Expected:\n" + _infoPadgroups + "\n"
                            + " Found:\n" + _existingPadgroups);
                }
                final HashMap<String, TableInfo.Column> _columnsPadlandServers = new HashMap<String, TableInfo.Column>(8);
                _columnsPadlandServers.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlandServers.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlandServers.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlandServers.put("padprefix", new TableInfo.Column("padprefix", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlandServers.put("position", new TableInfo.Column("position", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlandServers.put("jquery", new TableInfo.Column("jquery", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlandServers.put("cryptpad", new TableInfo.Column("cryptpad", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlandServers.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPadlandServers = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPadlandServers = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPadlandServers = new TableInfo("padland_servers", _columnsPadlandServers, _foreignKeysPadlandServers, _indicesPadlandServers);
                final TableInfo _existingPadlandServers = TableInfo.read(_db, "padland_servers");
                if (!_infoPadlandServers.equals(_existingPadlandServers)) {
                    return new RoomOpenDelegate.ValidationResult(false, "padland_servers(com.obmeno.padland.Database.ServerModel.Server).\n"
                            + " Expected:\n" + _infoPadlandServers + "\n"
                            + " Found:\n" + _existingPadlandServers);
                }
                final HashMap<String, TableInfo.Column> _columnsPadlistPadgroups = new HashMap<String, TableInfo.Column>(2);
                // _id_group and _id_pad carry key positions 1 and 2, matching the order in PRIMARY
                // KEY(`_id_group`, `_id_pad`).
                _columnsPadlistPadgroups.put("_id_group", new TableInfo.Column("_id_group", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPadlistPadgroups.put("_id_pad", new TableInfo.Column("_id_pad", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPadlistPadgroups = new HashSet<TableInfo.ForeignKey>(2);
                // Each ForeignKey gives the parent table, the on-delete and on-update actions,
                // then the child and parent columns, here _id_group pointing to padgroups._id.
                _foreignKeysPadlistPadgroups.add(new TableInfo.ForeignKey("padgroups", "NO ACTION", "NO ACTION", Arrays.asList("_id_group"), Arrays.asList("_id")));
                _foreignKeysPadlistPadgroups.add(new TableInfo.ForeignKey("padlist", "NO ACTION", "NO ACTION", Arrays.asList("_id_pad"), Arrays.asList("_id")));
                final HashSet<TableInfo.Index> _indicesPadlistPadgroups = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPadlistPadgroups = new TableInfo("padlist_padgroups", _columnsPadlistPadgroups, _foreignKeysPadlistPadgroups, _indicesPadlistPadgroups);
                final TableInfo _existingPadlistPadgroups = TableInfo.read(_db, "padlist_padgroups");
                if (!_infoPadlistPadgroups.equals(_existingPadlistPadgroups)) {
                    return new RoomOpenDelegate.ValidationResult(false, "padlist_padgroups(com.obmeno.padland.Database.PadGroupModel.PadGroupsAndPadList).\n"
                            + " Expected:\n" + _infoPadlistPadgroups + "\n"
                            + " Found:\n" + _existingPadlistPadgroups);
                }
                // Reached only after all four tables have matched; a null message goes with
                // success.
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openCallback;
    }

    @Override
    public void clearAllTables() {
        // Empties all four tables. Passing true tells Room the schema has foreign keys, so it
        // defers their checks while deleting, which lets padlist be cleared before the
        // padlist_padgroups rows that still point at it.
        super.performClear(true, "padlist", "padgroups", "padland_servers", "padlist_padgroups");
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no full-text-search shadow tables and no views, so both maps stay empty and
        // the tracker watches just the four named tables; observers of any of them are notified
        // when a write touches that table.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "padlist","padgroups","padland_servers","padlist_padgroups");
    }

    /**
     * Returns one PadListAutoMigration and ignores the supplied spec map, consistent with
     * getRequiredAutoMigrationSpecs asking for no spec instances.
     */
    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _migrations = new ArrayList<Migration>();
        _migrations.add(new PadListAutoMigration());
        return _migrations;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports, so Room can
     * confirm that the needed converters are present before it builds the DAOs.
     */
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(PadDao.class, PadDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(PadGroupDao.class, PadGroupDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ServerDao.class, ServerDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public PadDao getPadDao() {
        // Double-checked locking: this unlocked read serves every call after the first, and the
        // second null test inside the lock stops two threads that both saw null from each building
        // a PadDao_Impl.
        if (_padDao != null) {
            return _padDao;
        } else {
            synchronized(this) {
                if(_padDao == null) {
                    _padDao = new PadDao_Impl(this);
                }
                return _padDao;
            }
        }
    }

    /**
     * Same pattern as getPadDao, sharing the lock on this database object, so the first creation
     * of one DAO briefly blocks the first creation of the others.
     */
    @Override
    public PadGroupDao getPadGroupDao() {
        if (_padGroupDao != null) {
            return _padGroupDao;
        } else {
            synchronized(this) {
                if(_padGroupDao == null) {
                    _padGroupDao = new PadGroupDao_Impl(this);
                }
                return _padGroupDao;
            }
        }
    }

    /**
     * Same lazy pattern again; every caller receives the single ServerDao_Impl bound to this
     * database.
     */
    @Override
    public ServerDao getServerDao() {
        if (_serverDao != null) {
            return _serverDao;
        } else {
            synchronized(this) {
                if(_serverDao == null) {
                    _serverDao = new ServerDao_Impl(this);
                }
                return _serverDao;
            }
        }
    }
}
