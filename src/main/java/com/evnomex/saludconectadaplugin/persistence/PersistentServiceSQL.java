/*
 * Stores each StorageUnit as a row of table elements in database ConnectedHealth.db.elements
 * through SQLiteOpenHelper. Every record method first checks the tableExist flag or calls
 * existTable, which creates the table when it is missing. Each call then opens the writable
 * database and enables write-ahead logging. Rows are read back by column position in the order of
 * SQL_CREATE_ENTRIES. A version change in either direction drops the table and recreates it,
 * discarding every queued row.
 */
package com.evnomex.saludconectadaplugin.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evnomex.saludconectadaplugin.constants.RequestState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PersistentServiceSQL extends SQLiteOpenHelper implements PersistentService {
  private static final String TAG = "PersistentServiceSQL";

  public PersistentServiceSQL(Context context) {
    super(context, PersistentServiceSQL.DATABASE_NAME, null, PersistentServiceSQL.DATABASE_VERSION);
    Log.d(TAG, "PersistentServiceSQL() DataBase version: " + PersistentServiceSQL.DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d(TAG, "onCreate()");
    // The helper calls this on the first open of a new file; onUpgrade, onDowngrade and existTable
    // also call it directly.
    db.execSQL(PersistentServiceSQL.SQL_CREATE_ENTRIES);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d(TAG, "onUpgrade() old version: " + oldVersion + " new version: " + newVersion);
    // The table is dropped before it is recreated, so queued units do not survive a change of
    // DATABASE_VERSION.
    db.execSQL(SQL_DELETE_ENTRIES);
    onCreate(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d(TAG, "onDowngrade() old version: " + oldVersion + " new version: " + newVersion);
    db.execSQL(SQL_DELETE_ENTRIES);
    onCreate(db);
  }

  @Override
  public void addElement(StorageUnit storageUnit) {
    Log.d(TAG, "addElement()" + storageUnit);
    // After the first successful check the flag short-circuits, and existTable is not called
    // again.
    if( tableExist || existTable()) {
      SQLiteDatabase db = this.getWritableDatabase();
      db.enableWriteAheadLogging();

      ContentValues values = new ContentValues();

      // _id is INTEGER PRIMARY KEY, so SQLite assigns the rowid; insert returns that rowid, or -1
      // on failure, and the value is cast to int before being stored in the unit.
      values.put(PersistentServiceSQL.COLUMN_NAME_JSON, storageUnit.getJson());
      // El id se autogenera
      values.put(PersistentServiceSQL.COLUMN_NAME_RETRIES, storageUnit.getRetries());
      // The state is stored as the string from getValue; getAllElementsToSendByTime matches rows
      // only when this string equals READY or PENDING.
      values.put(PersistentServiceSQL.COLUMN_NAME_REQUEST_STATE, storageUnit.getState().getValue());
      // The long millisecond value goes into a column declared REAL and is read back with getLong.
      values.put(PersistentServiceSQL.COLUMN_NAME_CREATED_AT_MILIS, storageUnit.getCreatedAtMilis());
      values.put(PersistentServiceSQL.COLUMN_NAME_HTTP_RESOURCE, storageUnit.getHttpResource());
      values.put(PersistentServiceSQL.COLUMN_NAME_HTTP_METHOD, storageUnit.getHttpMethod());

      //Inserting Row; the unit takes the id of its row
      storageUnit.set_id((int) db.insert(TABLE_ELEMENTS, null, values));
    }
  }

  @Override
  public void deleteAllElements() {
    SQLiteDatabase db = this.getWritableDatabase();
    db.enableWriteAheadLogging();
    // Deletes every row but keeps the table, unlike SQL_DELETE_ENTRIES, which drops it.
    db.execSQL(PersistentServiceSQL.SQL_DELETE_ALL_ENTRIES);
  }

  @Override
  public void deleteElement(StorageUnit storageUnit) {
    Log.d(TAG, "deleteElement()" + storageUnit);

    if( tableExist || existTable()) {
      SQLiteDatabase db = this.getWritableDatabase();
      db.enableWriteAheadLogging();

      // Matches on _id only. A unit never inserted keeps the default _id 0, and a failed insert
      // leaves -1; neither matches a rowid assigned by SQLite.
      db.delete(TABLE_ELEMENTS, COLUMN_NAME_ID + " = ?",
        new String[]{String.valueOf(storageUnit.get_id())});
    }
  }

  @Override
  public int updateElement(StorageUnit storageUnit) {
    Log.d(TAG, "updateElement()" + storageUnit);
    // Stays 0 if the block is skipped; otherwise it takes the row count from db.update, which is 1
    // when the _id exists and 0 when it does not.
    int result = 0;
    if( tableExist || existTable()) {
      SQLiteDatabase db = this.getWritableDatabase();
      db.enableWriteAheadLogging();
      ContentValues values = new ContentValues();

      values.put(PersistentServiceSQL.COLUMN_NAME_JSON, storageUnit.getJson());
      values.put(PersistentServiceSQL.COLUMN_NAME_RETRIES, storageUnit.getRetries());
      values.put(PersistentServiceSQL.COLUMN_NAME_REQUEST_STATE, storageUnit.getState().getValue());
      values.put(PersistentServiceSQL.COLUMN_NAME_CREATED_AT_MILIS, storageUnit.getCreatedAtMilis());
      values.put(PersistentServiceSQL.COLUMN_NAME_HTTP_RESOURCE, storageUnit.getHttpResource());
      values.put(PersistentServiceSQL.COLUMN_NAME_HTTP_METHOD, storageUnit.getHttpMethod());


      // updating row
      result = db.update(PersistentServiceSQL.TABLE_ELEMENTS, values, PersistentServiceSQL.COLUMN_NAME_ID + " = ?",
        new String[]{String.valueOf(storageUnit.get_id())});
    }
    return result;
  }

  @Override
  public StorageUnit getElement() {
    Log.d(TAG, "getElement()");
    StorageUnit storageUnit = null;
    if( tableExist || existTable()) {
      SQLiteDatabase db = this.getWritableDatabase();
      db.enableWriteAheadLogging();

      // There is no ORDER BY, so which row counts as first is left to SQLite; on an empty table
      // the method returns null.
      String selectQuery = "SELECT  * FROM " + TABLE_ELEMENTS;

      Cursor cursor = db.rawQuery(selectQuery, null);

      // Solo se devuelve el primer registro
      if (cursor.moveToFirst()) {

        storageUnit = new StorageUnit();
        // Indexes follow the column order of SQL_CREATE_ENTRIES: 0 _id, 1 json, 2 retries, 3
        // state, 4 createdAtMilis, 5 httpResource, 6 httpMethod.
        storageUnit.set_id(cursor.getInt(0));
        storageUnit.setJson(cursor.getString(1));
        storageUnit.setRetries(cursor.getInt(2));
        storageUnit.setState(RequestState.newRequestStateByString(cursor.getString(3)));
        storageUnit.setCreatedAtMilis(cursor.getLong(4));
        storageUnit.setHttpResource(cursor.getString(5));
        storageUnit.setHttpMethod(cursor.getInt(6));
      }
      cursor.close();
    }
    return storageUnit;
  }

  @Override
  public List<StorageUnit> getAllElements() {
    Log.d(TAG, "getAllElements()");

    List<StorageUnit> elementList = new ArrayList<>();
    if( tableExist || existTable()) {
      SQLiteDatabase db = this.getWritableDatabase();
      db.enableWriteAheadLogging();

      String selectQuery = "SELECT  * FROM " + TABLE_ELEMENTS;

      Cursor cursor = db.rawQuery(selectQuery, null);

      // moveToFirst is false on an empty table, so the method then returns an empty list rather
      // than null.
      if (cursor.moveToFirst()) {
        do {
          StorageUnit storageUnit = new StorageUnit();
          storageUnit.set_id(cursor.getInt(0));
          storageUnit.setJson(cursor.getString(1));
          storageUnit.setRetries(cursor.getInt(2));
          storageUnit.setState(RequestState.newRequestStateByString(cursor.getString(3)));
          storageUnit.setCreatedAtMilis(cursor.getLong(4));
          storageUnit.setHttpResource(cursor.getString(5));
          storageUnit.setHttpMethod(cursor.getInt(6));
          elementList.add(storageUnit);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    Log.d(TAG, "getAllElements. Elements Found:" + elementList.size());
    return elementList;
  }

  @Override
  public int countAll() {
    Log.d(TAG, "countAll()");
    if( tableExist || existTable()) {
      SQLiteDatabase db = this.getWritableDatabase();
      db.enableWriteAheadLogging();
      // The count comes from the cursor over every row, not from COUNT(*).
      String countQuery = "SELECT  * FROM " + PersistentServiceSQL.TABLE_ELEMENTS;
      Cursor cursor = db.rawQuery(countQuery, null);
      int count = cursor.getCount();
      cursor.close();
      return count;
    }
    // Reached only if the table check fails; existTable itself always sets the flag.
    return 0;
  }

  @Override
  public List<StorageUnit> getAllElementsToSendByTime(int timeMillisToWaitForSend) {
    List<StorageUnit> elementList = new ArrayList<>();
    // Selects READY rows regardless of age, plus PENDING rows whose wait has passed. For example,
    // with createdAtMilis 1000 and a wait of 60000, a PENDING row is selected once now exceeds
    // 61000. The current time and the wait are written into the SQL text as numbers.
    if( tableExist || existTable()) {
      // Instante actual para compararlo con `createdAtMilis`
      long temporalValueNow = Calendar.getInstance().getTimeInMillis();

      // Elementos listos, o pendientes cuyo tiempo de espera ya ha pasado
      String selectQuery = "SELECT  * FROM " + TABLE_ELEMENTS +
        " WHERE " + PersistentServiceSQL.COLUMN_NAME_REQUEST_STATE + "='" + COLUMN_VALUE_READY + "'" +
        " or (" + PersistentServiceSQL.COLUMN_NAME_REQUEST_STATE + "='" + COLUMN_VALUE_PENDING + "'" +
        " and " + temporalValueNow + " > (" + PersistentServiceSQL.COLUMN_NAME_CREATED_AT_MILIS + "+" + timeMillisToWaitForSend + "))";

      SQLiteDatabase db = this.getWritableDatabase();
      db.enableWriteAheadLogging();
      Cursor cursor = db.rawQuery(selectQuery, null);

      if (cursor.moveToFirst()) {
        do {
          StorageUnit storageUnit = new StorageUnit();
          storageUnit.set_id(cursor.getInt(0));
          storageUnit.setJson(cursor.getString(1));
          storageUnit.setRetries(cursor.getInt(2));
          storageUnit.setState(RequestState.newRequestStateByString(cursor.getString(3)));
          storageUnit.setCreatedAtMilis(cursor.getLong(4));
          storageUnit.setHttpResource(cursor.getString(5));
          storageUnit.setHttpMethod(cursor.getInt(6));
          elementList.add(storageUnit);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    Log.d(TAG, "getAllElementsByState. Elements Found:" + elementList.size());
    return elementList;
  }

  // Crea la tabla si no existe; siempre devuelve true
  public boolean existTable(){
    SQLiteDatabase db = this.getWritableDatabase();
    db.enableWriteAheadLogging();
    // The table name here is written out and must stay equal to TABLE_ELEMENTS; the count is 1
    // when the table is present.
    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='elements'", null);
    int count = cursor.getCount();
    cursor.close();

    if ( count == 1 ) {
      tableExist = true;
    } else {
      // Reached only when the lookup found no table, so CREATE TABLE without IF NOT EXISTS does
      // not collide.
      onCreate(db);
      tableExist = true;
    }
    return tableExist;
  }

  /**
   * Per-instance cache: existTable sets it to true and nothing in this class resets it, so later
   * calls skip the sqlite_master lookup.
   */
  private boolean tableExist = false;

  /**
   * Raising or lowering this number runs onUpgrade or onDowngrade on the next open, and both of
   * them empty the queue.
   */
  public static final int DATABASE_VERSION = 5;
  public static final String DATABASE_NAME = "ConnectedHealth.db" + ".elements";

  public static final String COLUMN_NAME_ID = "_id";
  public static final String COLUMN_NAME_JSON = "json";
  public static final String COLUMN_NAME_RETRIES= "retries";
  public static final String COLUMN_NAME_REQUEST_STATE = "state";
  public static final String COLUMN_NAME_CREATED_AT_MILIS = "createdAtMilis";
  public static final String COLUMN_NAME_HTTP_RESOURCE= "httpResource";
  public static final String COLUMN_NAME_HTTP_METHOD = "httpMethod";

  /**
   * The state literals that the time-based query compares against.
   */
  public static final String COLUMN_VALUE_PENDING = "PENDING";
  public static final String COLUMN_VALUE_READY = "READY";

  public static final String TABLE_ELEMENTS = "elements";

  private static final String TEXT_TYPE = "TEXT";
  private static final String INTEGER_TYPE = "INTEGER";
  private static final String REAL_TYPE = "REAL";
  private static final String COMMA_SEP = ",";

  /**
   * _id INTEGER PRIMARY KEY is an alias for the rowid, so inserts that omit it get an automatic
   * value.
   */
  private static final String SQL_CREATE_ENTRIES =
    "CREATE TABLE " + TABLE_ELEMENTS + " (" +
      COLUMN_NAME_ID + " " + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
      COLUMN_NAME_JSON + " " + TEXT_TYPE + COMMA_SEP +
      COLUMN_NAME_RETRIES + " " + INTEGER_TYPE + COMMA_SEP +
      COLUMN_NAME_REQUEST_STATE + " " + TEXT_TYPE + COMMA_SEP +
      COLUMN_NAME_CREATED_AT_MILIS + " " + REAL_TYPE + COMMA_SEP +
      COLUMN_NAME_HTTP_RESOURCE + " " + TEXT_TYPE + COMMA_SEP +
      COLUMN_NAME_HTTP_METHOD + " " + INTEGER_TYPE +
      " )";

  private static final String SQL_DELETE_ALL_ENTRIES =
    "DELETE FROM " + TABLE_ELEMENTS;

  private static final String SQL_DELETE_ENTRIES =
    "DROP TABLE IF EXISTS " + TABLE_ELEMENTS;


}
