/*
 * Abstract Room database giving one accessor each for the pad, pad group and server DAOs.
 */
package com.obmeno.padland.Database;

import androidx.room.RoomDatabase;

import pad.PadDao;

import padgroup.PadGroupDao;

import server.ServerDao;

public abstract class PadListDatabase extends RoomDatabase {
    public abstract PadDao getPadDao();

    public abstract PadGroupDao getPadGroupDao();

    public abstract ServerDao getServerDao();
}
