/*
 * Implements PadDao by keeping the RoomDatabase it is built with, and reports that it needs no
 * type converters.
 */
package pad;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class PadDao_Impl implements PadDao {
    private final RoomDatabase __db;

    public PadDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
