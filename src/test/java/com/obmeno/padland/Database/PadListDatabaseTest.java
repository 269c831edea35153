/*
 * Exercises the Room database under Robolectric by seeding rows through its raw SQLite handle and
 * reading single numbers back. Several tests close the database, alter the same file with plain
 * SQLiteDatabase, and then reopen it through Room to check migration, schema validation and
 * destructive fallback. Each test uses its own file name, so no state carries between tests.
 */
package com.obmeno.padland.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.InvalidationTracker;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PadListDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Main-thread queries are allowed because the tests query synchronously on the Robolectric
     * test thread, which Room would otherwise reject.
     */
    private RoomDatabase.Builder<PadListDatabase> builder(final String name) {
        return Room.databaseBuilder(context, PadListDatabase.class, name).allowMainThreadQueries();
    }

    private PadListDatabase open(final String name) {
        return builder(name).build();
    }

    /**
     * The first call opens the file, creating, migrating or validating it, so open-time failures
     * are thrown here rather than from build().
     */
    private static SupportSQLiteDatabase sql(final PadListDatabase db) {
        return db.getOpenHelper().getWritableDatabase();
    }

    /**
     * Returns the first column of the first row, so callers pass queries that yield one row, such
     * as COUNT(*).
     */
    private static long longOf(final PadListDatabase db, final String query, final Object... args) {
        try (Cursor c = sql(db).query(query, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Both rows get _id 1, so link(s, 1, 1) refers to rows that exist and any other id does not.
     */
    private static void addPadAndGroup(final PadListDatabase db) {
        sql(db).execSQL("INSERT INTO padlist (_id, name, local_name, server, url) VALUES (?, ?, ?, ?, ?)",
                new Object[] {1, "pad", "local", "https://pads.test", "https://pads.test/p/pad"});
        sql(db).execSQL("INSERT INTO padgroups (_id, name) VALUES (?, ?)", new Object[] {1, "group"});
    }

    private static void link(final SupportSQLiteDatabase s, final int group, final int pad) {
        s.execSQL("INSERT INTO padlist_padgroups (_id_group, _id_pad) VALUES (?, ?)", new Object[] {group, pad});
    }

    /**
     * Leaves position, jquery, cryptpad and enabled unset so that their column defaults apply.
     */
    private static void addServer(final PadListDatabase db) {
        sql(db).execSQL("INSERT INTO padland_servers (name, url, padprefix) VALUES (?, ?, ?)",
                new Object[] {"server", "https://pads.test", "p/"});
    }

    /**
     * Opens the file Room uses without going through Room, so tests can change the schema or
     * version behind its back.
     */
    private SQLiteDatabase file(final String name) {
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
    }

    @Test
    public void createsTablesWithDefaults() {
        final PadListDatabase db = open("create.db");
        addPadAndGroup(db);
        addServer(db);
        // The value is in seconds to match the date columns, and the 60-second window allows for
        // the gap between the insert and the read.
        final long now = System.currentTimeMillis() / 1000;
        assertEquals(9, sql(db).getVersion());
        // Room records the schema identity hash in its master table, and a fresh file must carry
        // the hash for version 9.
        try (Cursor c = sql(db).query("SELECT identity_hash FROM room_master_table WHERE id = ?", new Object[] {42})) {
            assertTrue(c.moveToFirst());
            assertEquals("a75b3de7d2ad9ada0e07de2f1fbc5fa3", c.getString(0));
        }
        assertTrue(Math.abs(now - longOf(db, "SELECT last_used_date FROM padlist")) < 60);
        assertTrue(Math.abs(now - longOf(db, "SELECT create_date FROM padgroups")) < 60);
        assertEquals(0, longOf(db, "SELECT access_count + position FROM padgroups"));
        assertEquals(0, longOf(db, "SELECT access_count FROM padlist"));
        assertEquals(0, longOf(db, "SELECT position + jquery + cryptpad FROM padland_servers"));
        assertEquals(1, longOf(db, "SELECT enabled FROM padland_servers"));
        assertEquals(0, longOf(db, "SELECT COUNT(*) FROM padlist_padgroups"));
        db.close();
    }

    @Test
    public void reopenedDatabaseRefusesBrokenLinks() {
        PadListDatabase db = open("reopen.db");
        addPadAndGroup(db);
        db.close();
        // Reopening shows that the constraints still hold on a fresh connection, and not only on
        // the one that created the tables.
        db = open("reopen.db");
        final SupportSQLiteDatabase s = sql(db);
        link(s, 1, 1);
        // Pad 2 does not exist, so the foreign key rejects the link, and the repeated pair that
        // follows breaks uniqueness.
        assertThrows(SQLiteConstraintException.class, () -> link(s, 1, 2));
        assertThrows(SQLiteConstraintException.class, () -> link(s, 1, 1));
        // A pad or group that a link still references cannot be deleted.
        assertThrows(SQLiteConstraintException.class, () -> s.execSQL(
                "DELETE FROM padlist WHERE _id = ?", new Object[] {1}));
        assertThrows(SQLiteConstraintException.class, () -> s.execSQL(
                "DELETE FROM padgroups WHERE _id = ?", new Object[] {1}));
        db.close();
    }

    @Test
    public void upgradesVersion8AndKeepsRows() {
        PadListDatabase db = open("upgrade.db");
        addServer(db);
        db.close();
        // Builds a version 8 file by hand, so the next Room open has to run the 8-to-9 step.
        try (SQLiteDatabase old = file("upgrade.db")) {
            old.execSQL("ALTER TABLE padland_servers DROP COLUMN cryptpad");
            old.setVersion(8);
        }
        db = open("upgrade.db");
        assertEquals(9, sql(db).getVersion());
        // The server row survives, which shows the upgrade kept the table in place, and the added
        // column reads back as 0.
        assertEquals(1, longOf(db, "SELECT COUNT(*) FROM padland_servers WHERE name = ?", "server"));
        assertEquals(0, longOf(db, "SELECT cryptpad FROM padland_servers"));
        db.close();
    }

    @Test
    public void validatesDatabaseMadeElsewhere() {
        PadListDatabase db = open("foreign.db");
        // Opens once so that the tables exist before the file is changed.
        sql(db);
        db.close();
        try (SQLiteDatabase made = file("foreign.db")) {
            // With no master table there is no hash to read, so Room checks the tables themselves
            // and, finding them valid, writes the hash back.
            made.execSQL("DROP TABLE room_master_table");
        }
        db = open("foreign.db");
        assertEquals(1, longOf(db, "SELECT COUNT(*) FROM room_master_table WHERE identity_hash = ?",
                "a75b3de7d2ad9ada0e07de2f1fbc5fa3"));
        db.close();

        try (SQLiteDatabase made = file("mismatch.db")) {
            // Creates a version 9 file with no master table whose padlist lacks most columns, so
            // validation must refuse it.
            made.execSQL("CREATE TABLE padlist (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL)");
            made.setVersion(9);
        }
        final PadListDatabase mismatch = open("mismatch.db");
        // The failure surfaces on first use, and its message lists the expected and found padlist
        // schemas.
        final IllegalStateException refused = assertThrows(IllegalStateException.class, () -> sql(mismatch));
        assertTrue(refused.getMessage(), refused.getMessage().contains(
                "padlist(com.obmeno.padland.Database.PadModel.Pad).\n Expected:\n"));
        assertTrue(refused.getMessage().contains(" Found:\n"));

        try (SQLiteDatabase made = file("foreign.db")) {
            // When a master table holds a different hash, Room refuses the file.
            made.execSQL("UPDATE room_master_table SET identity_hash = ?", new Object[] {"another"});
        }
        final PadListDatabase other = open("foreign.db");
        assertThrows(IllegalStateException.class, () -> sql(other));
    }

    @Test
    public void olderVersionIsRefusedUnlessDestructive() {
        PadListDatabase db = open("old.db");
        addPadAndGroup(db);
        link(sql(db), 1, 1);
        db.close();
        try (SQLiteDatabase old = file("old.db")) {
            // Version 7 has no migration path to 9, so a plain open must fail.
            old.setVersion(7);
        }
        final PadListDatabase refused = open("old.db");
        assertThrows(IllegalStateException.class, () -> sql(refused));
        // Destructive fallback recreates the tables instead, so the seeded rows are gone and the
        // same ids can be inserted again.
        db = builder("old.db").fallbackToDestructiveMigration(false).build();
        assertEquals(9, sql(db).getVersion());
        assertEquals(0, longOf(db, "SELECT COUNT(*) FROM padlist"));
        addPadAndGroup(db);
        db.close();
    }

    @Test
    public void clearAllTablesEmptiesLinkedTables() {
        final PadListDatabase db = open("clear.db");
        addPadAndGroup(db);
        addServer(db);
        link(sql(db), 1, 1);
        // Empties every table even though a link row still references the pad and the group.
        db.clearAllTables();
        assertEquals(0, longOf(db, "SELECT (SELECT COUNT(*) FROM padlist) + (SELECT COUNT(*) FROM padgroups)"
                + " + (SELECT COUNT(*) FROM padland_servers) + (SELECT COUNT(*) FROM padlist_padgroups)"));
        db.close();
    }

    @Test
    public void observerIsToldOfWrite() throws InterruptedException {
        final PadListDatabase db = open("observe.db");
        // The latch waits, with a bounded timeout, for an invalidation that may arrive on another
        // thread.
        final CountDownLatch told = new CountDownLatch(1);
        db.getInvalidationTracker().addObserver(new InvalidationTracker.Observer("padland_servers") {
            @Override
            public void onInvalidated(final Set<String> tables) {
                if (tables.contains("padland_servers")) {
                    told.countDown();
                }
            }
        });
        db.runInTransaction(() -> addServer(db));
        assertTrue(told.await(30, TimeUnit.SECONDS));
        db.close();
    }

    @Test
    public void givesOneDaoOfEachKindPerDatabase() {
        final PadListDatabase db = open("dao.db");
        final PadListDatabase second = open("dao2.db");
        // Repeated calls on one database return the same DAO, while a second database returns a
        // different one.
        assertSame(db.getPadDao(), db.getPadDao());
        assertSame(db.getPadGroupDao(), db.getPadGroupDao());
        assertSame(db.getServerDao(), db.getServerDao());
        assertNotSame(db.getPadDao(), second.getPadDao());
        db.close();
        second.close();
    }
}
