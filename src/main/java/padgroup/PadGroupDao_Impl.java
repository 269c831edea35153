/*
 * Room DAO interface for pad groups that declares no query methods.
 */
package padgroup;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Implements PadGroupDao by keeping the RoomDatabase it is built with, and reports through an
 * empty list that it needs no type converters.
 */
public final class PadGroupDao_Impl implements PadGroupDao {
    private final RoomDatabase __db;

    public PadGroupDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
