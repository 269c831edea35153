/*
 * Room DAO interface for servers that declares no query methods.
 */
package server;

import androidx.room.Dao;

@Dao
public interface ServerDao {
}
