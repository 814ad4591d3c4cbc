package com.ibm.mobile.services.data.internal.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ibm.mobile.services.data.IBMDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This is the local cahce Sqlite Adapter. Its is responsible for following actions:
 * 
 *   1. Open/Create local SqliteDB
 *   2. Table creation and related operations
 *   3. Cleaning up the opened connections
 *
 */
@SuppressLint("DefaultLocale")
public class BaasSqliteClientAdpater extends SQLiteOpenHelper {

  /**
   * Log tag to be supplied.
   */
  private final static String TAG = "SqliteClientAdapter";

  /**
   * Constants
   */
  private static final String SQLITE_JSON_COLLECTION_ID = "ID";
  private static final String SQLITE_JSON_COLLECTION_CLASS_NAME = "CLASS_NAME";
  private static final String SQLITE_JSON_COLLECTION_DATA = "DATA";

  private static int DBVersion = 1;

  /****
   * Private Stuff
   */
  private String mJSONCollection;
  private String mEncryptionKey;

  /**
   * Static instance to track the Sqlite DB Instances.
   */
  private static Map<String, BaasSqliteClientAdpater> mDBinstanceMap_ = new HashMap<String, BaasSqliteClientAdpater>();

  /*****
   * Pre-compiled prepared statements
   ****/
  private String INSERT_REPLACE_SQL;
  SQLiteStatement mInsertUpdatePstmt = null;

  private String DELETE_ALL_SQL;
  SQLiteStatement mDeleteAllPstmt = null;

  private String SELECT_ALL;

  /**
   * Singleton constructor.
   * 
   * @param context
   *          Context. Not null.
   * @param name
   *          DB Name. Not null.
   * @param factory
   *          CursorFactory.
   * @param version
   *          Database version.
   */
  private BaasSqliteClientAdpater(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
    Log.d(TAG, "BaasSqliteClientAdpater constructor Called..");
  }

  /**
   * Gets the Static Instance of Sqlite DB based on the passed in DB name. It uses DB name for singleton pattern
   * 
   * @param applicationContext
   *          Don't use an Activity context. It is recommended to use application-level context
   * @param dbName
   *          DB name, also used as the table name.
   * @param secretKey
   *          Key stored for the instance; must not be null for database access.
   * @return The adapter for the DB name.
   * 
   */
  public static BaasSqliteClientAdpater getInstance(Context applicationContext, final String dbName,
      final String secretKey) {

    BaasSqliteClientAdpater dbAdapter = null;
    synchronized (mDBinstanceMap_) {
      dbAdapter = mDBinstanceMap_.get(dbName);
      Log.d(TAG, "BaasSqliteClientAdpater(getInstance)dbAdapter-> " + dbAdapter);
      if (dbAdapter == null) {
        dbAdapter = new BaasSqliteClientAdpater(applicationContext, dbName, null, DBVersion);

        dbAdapter.mEncryptionKey = secretKey;
        dbAdapter.initJSONCollection(dbName);

        dbAdapter.mJSONCollection = dbName;
        dbAdapter.createSQLStringsWithJSONCollection();

        // put the new instance into the map
        mDBinstanceMap_.put(dbName, dbAdapter);
        Log.d(TAG, "BaasSqliteClientAdpater(getInstance)Map.put-> " + dbAdapter);
      }
    }

    return dbAdapter;

  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // no-op
    Log.d(TAG, "onCreate Called...");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // no-op
    Log.d(TAG, "onUpgrade Called...");
  }

  /**
   * Inits the JSONStore Schema(CREATE TABLE). This method creates the table based on JSONCollection name passed from initializer.
   * 
   * @param jsonCollectionName
   *          Table name.
   * @throws SQLException
   *           When the SQL fails.
   */
  private void initJSONCollection(String jsonCollectionName) throws SQLException {
    SQLiteDatabase db = getSQLiteDatabase();

    // create the user document table
    String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + jsonCollectionName + " ( "
        + BaasSqliteClientAdpater.SQLITE_JSON_COLLECTION_ID + " VARCHAR(36) NOT NULL PRIMARY KEY , "
        + BaasSqliteClientAdpater.SQLITE_JSON_COLLECTION_CLASS_NAME + " VARCHAR(128), "
        + BaasSqliteClientAdpater.SQLITE_JSON_COLLECTION_DATA + " TEXT )";
    execNonQuerySqlTxn(db, CREATE_TABLE_SQL);

    // create index on the class name
    String CLS_INDEX_SQL = "CREATE INDEX IF NOT EXISTS " + jsonCollectionName + "_cls_idx ON " + jsonCollectionName + "( "
        + BaasSqliteClientAdpater.SQLITE_JSON_COLLECTION_CLASS_NAME + " )";
    execNonQuerySqlTxn(db, CLS_INDEX_SQL);

  }

  /**
   * Inserts or replaces a row in the Sqlite JSONCollection.
   * 
   * @param id
   *          Document id to insert. Not null.
   * @param clsType
   *          Class name of the document.
   * @param dataServiceObject
   *          Json document to insert. Not null.
   * @return The id.
   * @throws IBMDataException
   *           When the database cannot be opened or the SQL statement fails.
   * 
   */
  public String insertOrReplaceIntoJSONCollection(String id, String clsType, final JSONObject dataServiceObject)
      throws IBMDataException {

    try {

      SQLiteDatabase db = getSQLiteDatabase();
      // prepare
      if (mInsertUpdatePstmt == null) {
        mInsertUpdatePstmt = db.compileStatement(INSERT_REPLACE_SQL);
      } else {
        mInsertUpdatePstmt.clearBindings();
      }

      mInsertUpdatePstmt.bindString(1, id);
      mInsertUpdatePstmt.bindString(2, clsType);
      mInsertUpdatePstmt.bindString(3, dataServiceObject.toString());

      // Execute
      execNonQueryPrepStmtTxn(db, mInsertUpdatePstmt);

    } catch (SQLException s) {
      Log.e(TAG, "BaasSqliteClientAdpater insertOrReplaceIntoJSONCollection  Failure...ID:" + id);
      throw new IBMDataException(s);
    }

    Log.d(TAG, "BaasSqliteClientAdpater insertOrReplaceIntoJSONCollection  Success...ID:" + id);
    return id;
  }

  /**
   * Delete All records for a table
   * 
   * @throws IBMDataException
   *           When the SQL fails.
   */
  public void deleteAllFromJSONCollection() throws IBMDataException {

    try {

      SQLiteDatabase db = getSQLiteDatabase();
      // prepare
      if (mDeleteAllPstmt == null) {
        mDeleteAllPstmt = db.compileStatement(DELETE_ALL_SQL);
      }

      // Execute
      execNonQueryPrepStmtTxn(db, mDeleteAllPstmt);

    } catch (SQLException s) {
      Log.e(TAG, "BaasSqliteClientAdpater deleteAllFromJSONCollection  Failure...");
      throw new IBMDataException(s);
    }

    Log.d(TAG, "BaasSqliteClientAdpater deleteAllFromJSONCollection Success...");

  }

  /**
   * Selecting the JSONCollection.
   * 
   * @throws IBMDataException
   *           When the SQL fails or stored data is not valid JSON.
   */
  public JSONArray selectAllJSONObjectsFromCollection() throws IBMDataException {
    JSONArray jArray = new JSONArray();

    try {

      SQLiteDatabase db = getSQLiteDatabase();

      ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
      Cursor cursor = db.rawQuery(SELECT_ALL, new String[] {});

      JSONObject tempObj = null;
      if (cursor != null) {

        while (cursor.moveToNext()) {
          String jsonData = cursor.getString(cursor.getColumnIndex(BaasSqliteClientAdpater.SQLITE_JSON_COLLECTION_DATA));
          tempObj = new JSONObject(jsonData);
          dataList.add(tempObj);

        }

      }
      cursor.close();
      jArray = new JSONArray(dataList);

    } catch (JSONException je) {
      Log.e(TAG, "BaasSqliteClientAdpater selectAllJSONObjectsFromCollection Failure...");
      throw new IBMDataException(je);

    } catch (SQLException s) {
      Log.e(TAG, "BaasSqliteClientAdpater selectAllJSONObjectsFromCollection Failure...");
      throw new IBMDataException(s);
    }

    Log.d(TAG, "BaasSqliteClientAdpater select * FromCollection Success...");
    return jArray;
  }

  /**
   * Method to execute non-qury SQL statements in a transaction.
   * 
   * @param db
   *          Database to use.
   * @param sqlStr
   *          SQL to execute.
   * @throws SQLException
   *           When the SQL fails.
   */
  private void execNonQuerySqlTxn(SQLiteDatabase db, String sqlStr) throws SQLException {
    db.beginTransaction();
    try {
      // run the statement
      db.execSQL(sqlStr);
      // set the status
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.e(TAG, "BaasSqliteClientAdpater(execNonQuerySqlTxn)  Failed... sql->" + sqlStr + " Msg:" + e.getMessage());
      throw e;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * 
   * Method to execute Prepared statements in a transaction
   * 
   * @param db
   *          Database to use.
   * @param pstmt
   *          Prepared statement to execute.
   * @throws SQLException
   *           When the statement fails.
   */
  private void execNonQueryPrepStmtTxn(SQLiteDatabase db, SQLiteStatement pstmt) throws SQLException {
    db.beginTransaction();
    try {
      // run the statement
      pstmt.execute();
      // set the status
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.e(TAG, "BaasSqliteClientAdpater(executePrepStmtTxn) Failed... sql->" + pstmt.toString() + " Msg:" + e.getMessage());
      throw e;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Gets the writable DB and throws a SQLException if the encryption key is null
   * 
   * @return The writable database.
   * @throws SQLException
   *           When the encryption key is null.
   */
  private SQLiteDatabase getSQLiteDatabase() throws SQLException {
    SQLiteDatabase sqlDB = null;
    if (mEncryptionKey == null) {
      throw new SQLException("Encryption Key is null");
    }
    sqlDB = getWritableDatabase();
    return sqlDB;
  }

  /**
   * This is a initializer method to build the SQL dynamically with TableName
   */
  private void createSQLStringsWithJSONCollection() {
    INSERT_REPLACE_SQL = "INSERT OR REPLACE INTO " + this.mJSONCollection + " VALUES (?,?,?)";
    DELETE_ALL_SQL = "DELETE FROM " + this.mJSONCollection;
    SELECT_ALL = "SELECT ID, CLASS_NAME, DATA FROM " + this.mJSONCollection;
  }

  /**
   * Closes the open prepared statements.
   */
  private void closeOpenPstmts() {
    if (mInsertUpdatePstmt != null) {
      mInsertUpdatePstmt.close();
      mInsertUpdatePstmt = null;
    }
    if (mDeleteAllPstmt != null) {
      mDeleteAllPstmt.close();
      mDeleteAllPstmt = null;
    }

  }

  /**
   * Closes the prepared statements and the database.
   */
  public void stop() {
    closeOpenPstmts();
    SQLiteDatabase db = getSQLiteDatabase();
    db.close();
  }

}
