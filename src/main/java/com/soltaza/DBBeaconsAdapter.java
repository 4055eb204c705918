/*
 * Keeps the beacons in a local SQLite table, one row per beacon keyed by the server's id. Callers
 * open the adapter before any read or write and close it afterwards. The beacons test shows the
 * pattern: every row is disabled, then the beacons just received are added or updated, so beacons
 * left out stay stored but disabled.
 */
package com.soltaza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBBeaconsAdapter {
    private static final String TABLE = "beacons";

    private final SQLiteOpenHelper helper;
    /**
     * Null until open is called, so every method below needs open first.
     */
    private SQLiteDatabase db;

    public DBBeaconsAdapter(Context context) {
        // The version is 1 and onUpgrade is empty, so raising the version would leave the old
        // table unchanged.
        helper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
                        + "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // The boolean is stored as 0 or 1, the form the beacons test reads back.
        values.put("enabled", false);
        db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Rows come back in _id order, and the caller must close the cursor.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                          String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // The server's id becomes the primary key. Adding an id that already exists fails, and
        // insert then returns -1 instead of throwing.
        values.put("_id", id);
        db.insert(TABLE, null, values);
    }

    public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                             String message, String redirectUrl, String distance, int timeout) {
        // An id with no row changes nothing, so a new beacon has to go through addBeacon.
        db.update(TABLE, values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout),
                "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Shared by add and update. It never holds _id, so an update can't change a row's key.
     */
    private ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                                 String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
