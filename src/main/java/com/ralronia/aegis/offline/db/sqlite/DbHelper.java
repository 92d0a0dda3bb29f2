/*
 * Opens aegis_offline.db at version 1 and, when the file is first created, builds the queue and
 * offline tables.
 */
package com.ralronia.aegis.offline.db.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's offline database: the download queue (vdo_queue) and the downloaded videos (offline_vdos). */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "aegis_offline.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which changes nothing here, so
     * schema edits in onCreate would not reach existing databases.
     */
    private static final int DB_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither table declares a primary key or unique constraint, so nothing in the schema
        // prevents two rows with the same mediaId.
        db.execSQL("CREATE TABLE vdo_queue (mediaId TEXT, cancelled INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
                + " dlspec TEXT, timeAdded TEXT, extras TEXT)");
        db.execSQL("CREATE TABLE offline_vdos (mediaId TEXT, filePath TEXT, mtype TEXT, posters TEXT,"
                + " title TEXT, description TEXT, durationMs INTEGER, cancelled INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0, downloadStatus INTEGER DEFAULT 0, dlspec TEXT, dlIdentifiers TEXT,"
                + " status INTEGER, reason INTEGER, error TEXT, totalSize INTEGER DEFAULT -1,"
                + " bytesDownloaded INTEGER DEFAULT 0, downloadPercent INTEGER DEFAULT 0, lastModTime TEXT,"
                + " keyId TEXT, manifest TEXT, mobileReso INTEGER, fragLens TEXT DEFAULT 'NA')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
