package com.evnomex.saludconectadaplugin.persistence.comun;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que implementa un IonicStorageService con base de datos SQLite
 *
 */
public class IonicStorageServiceSQL extends SQLiteOpenHelper implements IonicStorageService {

    private static final String TAG = "IonicStorageServiceSQL";
    /**
     * Caches that the table exists so the sqlite_master query is skipped. getElement and
     * getAllElements reset it to false, so the next call checks again.
     */
    private boolean tableExist = false;

    private static final String TEXT_TYPE = "TEXT";
    private static final String INTEGER_TYPE = "INTEGER";
    private static final String COMMA_SEP = ",";

    public static final String TABLE_NAME = "_datosComunes";

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_KEY = "key";
    public static final String COLUMN_NAME_VALOR = "value";

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "__scdb";

    /***
     * Creando tabla
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_NAME_ID + " " + INTEGER_TYPE + " PRIMARY KEY," +
                    COLUMN_NAME_KEY + " " + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_VALOR + " " + TEXT_TYPE +
                    " )";

    /**
     * Dropping tabla
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public IonicStorageServiceSQL(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(TAG, "ConstantsServiceSQL()");
    }

    /**
     * On create
     *
     * @param db
     */
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate()");
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * onUpgrade
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() old version: " + oldVersion + " new version: " + newVersion);
        // Any version change drops the table and recreates it empty, so every stored key and value
        // is lost.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * onDowngrade
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade() old version: " + oldVersion + " new version: " + newVersion);
        // As in onUpgrade, moving to a lower version also discards all stored data.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void addElement(String key, String value) {
        // existTable never returns false because it creates a missing table, so this check only
        // decides whether sqlite_master is queried.
        if (tableExist || existTable()) {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            db.enableWriteAheadLogging();
            // Create a new map of values
            ContentValues values = new ContentValues();
            // These literals must match COLUMN_NAME_KEY and COLUMN_NAME_VALOR. Nothing checks for
            // an existing key, so adding the same key twice stores two rows.
            values.put("key", key);
            values.put("value", value);
            // Insert the new row, returning the primary key value of the new row
            db.insert(TABLE_NAME, null, values);
        }
    }

    @Override
    public int updateElement(String key, String value) {
        if (tableExist || existTable()) {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            db.enableWriteAheadLogging();
            // Create a new map of values
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            // Rewrites every row with this key and returns how many changed. Returns 0 and inserts
            // nothing when the key is not stored.
            return db.update(TABLE_NAME, values, "key = ?", new String[]{key});
        }
        return 0;
    }

    @Override
    public int deleteElement(String key) {
        if (tableExist || existTable()) {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            db.enableWriteAheadLogging();
            return db.delete(TABLE_NAME, COLUMN_NAME_KEY + " = ?", new String[]{key});
        }
        return 0;
    }

    @Override
    public int deleteAll(List<String> keysToKeep) {
        Log.d(TAG, "deleteAll() - excepto:" + keysToKeep);
        if (tableExist || existTable()) {
            // Gets the data repository in write mode
            SQLiteDatabase db = this.getWritableDatabase();
            // SQLIte WAL mode that reduces disk access
            db.enableWriteAheadLogging();
            // An empty list keeps no key, so every row is deleted. A null list fails on size(),
            // which is caught here, and nothing is deleted.
            try {
                // Borramos todo excepto las claves indicadas
                db.delete(TABLE_NAME, keysToKeep.isEmpty() ? null : "key NOT IN (" + makePlaceholders(keysToKeep.size()) + ")", keysToKeep.toArray(new String[0]));
            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
            }
        }
        // Returns 1 whatever the number of deleted rows, and also after an error.
        return 1;
    }

    /**
     * Builds the placeholders for an IN clause.
     *
     * @param size
     * @return Return "?,?,?..."
     */
    String makePlaceholders(int size) {
        // Zero is rejected; deleteAll never asks for zero.
        if (size < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            // The capacity is the exact length: size 3 gives "?,?,?", which is 3 * 2 - 1 = 5
            // characters.
            StringBuilder sb = new StringBuilder(size * 2 - 1);
            sb.append("?");
            for (int i = 1; i < size; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    @Override
    public String getElement(String key) {
        Log.d(TAG, "getElement()");
        // Returned when the key is missing or an error is caught, so callers get an empty string
        // rather than null.
        String valor = "";
        try {
            String query = "SELECT value FROM " + TABLE_NAME + " WHERE KEY = ?";
            if (tableExist || existTable()) {
                SQLiteDatabase db = this.getWritableDatabase();
                // SQLIte WAL mode that reduces disk access
                db.enableWriteAheadLogging();
                Cursor cursor = db.rawQuery(query, new String[]{key});
                // With duplicate keys, only the first row returned by the query is used.
                if (cursor.moveToFirst()) {
                    valor = cursor.getString(0);
                }
                cursor.close();
            }
            tableExist = false;
        } catch (Exception e) {
            Log.e(TAG, "getElement Exception: ", e);
        }
        return valor;
    }

    /**
     * @return True si la tabla existe
     */
    public boolean existTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        //método de SQLite WAL que reduce el acceso al disco
        db.enableWriteAheadLogging();

        // check in sqlite_master if there's already the table
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_NAME + "'", null);
        int count = cursor.getCount();
        cursor.close();
        // Exactly one row means the table exists. Otherwise the table is created before returning,
        // so the result is always true.
        if (count == 1) {
            tableExist = true;
            return true;
        }
        onCreate(db);
        tableExist = true;
        return true;
    }

    private List<String> getAllElements() {
        Log.d(TAG, "getAllElements()");
        List<String> elementos = new ArrayList<>();
        try {
            if (tableExist || existTable()) {
                SQLiteDatabase db = this.getWritableDatabase();
                // SQLIte WAL mode that reduces disk access
                db.enableWriteAheadLogging();

                Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Log.d(TAG, "getAllElements(): " + cursor.getString(1));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            tableExist = false;
        } catch (Exception e) {
            Log.e(TAG, "getAllElements Exception: ", e);
        }
        return elementos;
    }
}
