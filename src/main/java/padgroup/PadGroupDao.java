/*
 * Declares a Room data access interface that defines no query methods.
 */
package padgroup;

import androidx.room.Dao;

/**
 * Room's annotation processor generates the implementation of this interface.
 */
@Dao
public interface PadGroupDao {
}
