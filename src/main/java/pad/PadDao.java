/*
 * Room DAO interface for pads that declares no query methods.
 */
package pad;

import androidx.room.Dao;

@Dao
public interface PadDao {
}
