package com.ibm.mobile.services.data.internal.localstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ibm.mobile.services.core.internal.IBMLogger;
import com.ibm.mobile.services.data.IBMDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has methods and SQL statements which are specific to Sqlite
 * implementation of the Local Offline Store Solution.The class extends the
 * SQLiteOpenHelper class to help create and open database connections to Sqlite
 * database
 *
 */
@SuppressLint("DefaultLocale")
public class BaasSqliteClientAdpater extends SQLiteOpenHelper {

	
	private static final String TAG = "SqliteClientAdapter";

	/** SQLite ColumnName for Primary Key of the table - Object ID **/
	private static final String SQLITE_JSON_COLLECTION_ID = "ID";

	/** SQLite ColumnName for className of JSONObjects **/
	private static final String SQLITE_JSON_COLLECTION_CLASS_NAME = "CLASS_NAME";

	/** SQLite ColumnName for actual JSON Data **/
	private static final String SQLITE_JSON_COLLECTION_DATA = "DATA";

	// SQLite DB Version
	private static int DBVersion = 1;

	// Instance Map to hold multiple instances ( Adapters ) of the database
	private static Map<String, BaasSqliteClientAdpater> mDBinstanceMap_ = new HashMap<String, BaasSqliteClientAdpater>();
	

	/** Key that must be set before the database can be opened **/
	private String mEncryptionKey;
	
	/** JSONCollection Name in the SQLite Database **/
	private String mJSONCollection;
	
	// SQLite Statements
	
	private String INSERT_REPLACE_SQL;
	SQLiteStatement mInsertUpdatePstmt = null;
	
	private String DELETE_ALL_SQL;
	SQLiteStatement mDeleteAllPstmt = null;
	
	private String SELECT_ALL;

	private BaasSqliteClientAdpater(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		IBMLogger.d(TAG,"BaasSqliteClientAdpater constructor Called..");
	}

	/**
	 * Returns the adapter for the given database name, creating and
	 * initializing it on first use.
	 */
	public static BaasSqliteClientAdpater getInstance(
			Context applicationContext, String dbName, String secretKey) {
		BaasSqliteClientAdpater dbAdapter = null;
		synchronized (BaasSqliteClientAdpater.mDBinstanceMap_) {
			dbAdapter = BaasSqliteClientAdpater.mDBinstanceMap_.get(dbName);
			IBMLogger.d(TAG,"BaasSqliteClientAdpater(getInstance)dbAdapter-> "
					+ dbAdapter);
			if (null == dbAdapter) {
				dbAdapter = new BaasSqliteClientAdpater(applicationContext,
						dbName, null, DBVersion);

				// Set the key required before the database is opened
				dbAdapter.mEncryptionKey = secretKey;

				// Initialize JSON Collection
				dbAdapter.initJSONCollection(dbName);

				// Set the JSON Collection Name
				dbAdapter.mJSONCollection = dbName;
				
				// Construct SQL String once obtaining the collection name
				dbAdapter.createSQLStringsWithJSONCollection();
				mDBinstanceMap_.put(dbName, dbAdapter);
				IBMLogger.d(TAG,
						"BaasSqliteClientAdpater(getInstance)Map.put-> "
								+ dbAdapter);
			}
		}
		return dbAdapter;
	}

	/**
	 * onCreate of SQLiteOpenHelper Method...
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		IBMLogger.d(TAG,"onCreate Called...");
	}

	/**
	 * onUpgrade of SQLiteOpenHelper Method...
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		IBMLogger.d(TAG,"onUpgrade Called...");
	}

	private void initJSONCollection(String jsonCollectionName)
			throws SQLException {
		SQLiteDatabase db = getSQLiteDatabase();
		String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
				+ jsonCollectionName + " ( " + SQLITE_JSON_COLLECTION_ID
				+ " VARCHAR(36) NOT NULL PRIMARY KEY , "
				+ SQLITE_JSON_COLLECTION_CLASS_NAME + " VARCHAR(128), "
				+ SQLITE_JSON_COLLECTION_DATA + " TEXT )";

		// Execute CREATE TABLE SQL
		execNonQuerySqlTxn(db, CREATE_TABLE_SQL);

		// Creating index on CLASS_NAME column in JSON Collection
		String CLS_INDEX_SQL = "CREATE INDEX IF NOT EXISTS "
				+ jsonCollectionName + "_cls_idx ON " + jsonCollectionName
				+ "( " + SQLITE_JSON_COLLECTION_CLASS_NAME + " )";

		// Execute CREATE INDEX SQL
		execNonQuerySqlTxn(db, CLS_INDEX_SQL);

	}

	public String insertOrReplaceIntoJSONCollection(String id, String clsType,
			JSONObject dataServiceObject) throws IBMDataException {

		try {
			SQLiteDatabase db = getSQLiteDatabase();
			if (mInsertUpdatePstmt == null) {			
				mInsertUpdatePstmt = db.compileStatement(INSERT_REPLACE_SQL);
			} else
			{
				mInsertUpdatePstmt.clearBindings();
			}
			
			mInsertUpdatePstmt.bindString(1, id);
			mInsertUpdatePstmt.bindString(2, clsType);
			mInsertUpdatePstmt.bindString(3, dataServiceObject.toString());
			execNonQueryPrepStmtTxn(db, mInsertUpdatePstmt);
		} catch (SQLException s) {
			IBMLogger.e(TAG,"BaasSqliteClientAdpater insertOrReplaceIntoJSONCollection  Failure...ID:" + id);
			throw new IBMDataException(s); // rethrow
		}
		IBMLogger.d(TAG,"BaasSqliteClientAdpater insertOrReplaceIntoJSONCollection  Success...ID:" + id);
		return id;
	}

	public void deleteAllFromJSONCollection() throws IBMDataException {
		try {
			SQLiteDatabase db = getSQLiteDatabase();
			if (mDeleteAllPstmt == null) {
				mDeleteAllPstmt = db.compileStatement(DELETE_ALL_SQL);
			}
			execNonQueryPrepStmtTxn(db, mDeleteAllPstmt);

		} catch (SQLException s) {
			IBMLogger.e(TAG,"BaasSqliteClientAdpater deleteAllFromJSONCollection  Failure...");
			throw new IBMDataException(s);
		}
		IBMLogger.d(TAG,"BaasSqliteClientAdpater deleteAllFromJSONCollection Success...");
	}

	public JSONArray selectAllJSONObjectsFromCollection()
			throws IBMDataException {
		JSONArray jArray = null;
		try {
			SQLiteDatabase db = getSQLiteDatabase();
			// Create Java List to Hold JSONObjects
			ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
			Cursor cursor = null;

			String selectSQL = SELECT_ALL;		
			cursor = db.rawQuery(selectSQL, new String[0]);
			JSONObject tempObj = null;
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String jsonData = cursor
							.getString(cursor
									.getColumnIndex(SQLITE_JSON_COLLECTION_DATA));
					tempObj = new JSONObject(jsonData);
					dataList.add(tempObj);
				}
				cursor.close();
			}
			jArray = new JSONArray(dataList);
		} catch (JSONException je) {
			IBMLogger.e(TAG,"BaasSqliteClientAdpater selectAllJSONObjectsFromCollection Failure...");
			throw new IBMDataException(je);
		}
		catch (SQLException s) {
			IBMLogger.e(TAG,"BaasSqliteClientAdpater selectAllJSONObjectsFromCollection Failure...");
			throw new IBMDataException(s);
		}

		IBMLogger.d(TAG,"BaasSqliteClientAdpater select * FromCollection Success...");
		return jArray;
	}

	private void execNonQuerySqlTxn(SQLiteDatabase db, String sqlStr)
			throws SQLException {
		db.beginTransaction();
		try {
			db.execSQL(sqlStr);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			IBMLogger.e(TAG,"BaasSqliteClientAdpater(execNonQuerySqlTxn)  Failed... sql->"
							+ sqlStr + " Msg:" + e.getMessage());
			throw e;
		} finally {
			db.endTransaction();
		}

	}

	private void execNonQueryPrepStmtTxn(SQLiteDatabase db,
			SQLiteStatement pstmt) throws SQLException {
		db.beginTransaction();
		try {
			pstmt.execute();
			db.setTransactionSuccessful();

		} catch (SQLException e) {
			IBMLogger.e(TAG,"BaasSqliteClientAdpater(executePrepStmtTxn) Failed... sql->"
							+ pstmt.toString() + " Msg:" + e.getMessage());
			throw e;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * 
	 * @return SQLiteDatabase
	 */
	private SQLiteDatabase getSQLiteDatabase() throws SQLException {
		if (null == mEncryptionKey)
			throw new SQLException("Encryption Key is null");
		return this.getWritableDatabase();
	}

	private void createSQLStringsWithJSONCollection() {
			INSERT_REPLACE_SQL = "INSERT OR REPLACE INTO " + this.mJSONCollection + " VALUES (?,?,?)";
			DELETE_ALL_SQL = "DELETE FROM " + this.mJSONCollection;
			SELECT_ALL = "SELECT " 	+ SQLITE_JSON_COLLECTION_ID + ", " + SQLITE_JSON_COLLECTION_CLASS_NAME + ", " 
						+ SQLITE_JSON_COLLECTION_DATA + " FROM " + this.mJSONCollection;
		}
		
		private void closeOpenPstmts(){
			if(this.mInsertUpdatePstmt != null){
				this.mInsertUpdatePstmt.close();
				this.mInsertUpdatePstmt = null;
			}
			if(this.mDeleteAllPstmt != null){
				this.mDeleteAllPstmt.close();
				this.mDeleteAllPstmt = null;
			}			
		}

	public void stop(){
		closeOpenPstmts();
		this.getSQLiteDatabase().close();
	}
}
