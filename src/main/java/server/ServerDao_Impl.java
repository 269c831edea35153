package server;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Implements ServerDao by keeping the RoomDatabase it is built with, and reports through an empty
 * list that it needs no type converters.
 */
public final class ServerDao_Impl implements ServerDao {
    private final RoomDatabase __db;

    public ServerDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
