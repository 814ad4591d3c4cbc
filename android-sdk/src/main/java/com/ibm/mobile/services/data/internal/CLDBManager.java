/*
 * Stores per-file metadata in a local SQLite table. Each row is keyed by storage type, user id,
 * app id and path. The first three parts of that key are read from CLClientManager's current
 * storage provider and connection params on every call, so the same path under another user or
 * provider is a separate row. Insert, update and delete use SQLiteStatements that are compiled on
 * first use, cached and reused. The methods that touch them are synchronized so that two threads
 * never bind the same statement at once. Any failure is wrapped in IBMDataFileException.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;

import java.util.ArrayList;

final class CLDBManager {

	/**
	 * Raising this triggers DbHelper.onUpgrade, which drops the table and deletes all cached
	 * metadata.
	 */
	private static final int		DATABASE_VERSION					= 1;
	private static final String	DATABASE_NAME						= ".FileMetadata.db";

	private static final String	TABLE_METADATA						= "CLFileMetadata";
	/**
	 * The composite primary key means a plain insert of an existing key fails. setMetadata avoids
	 * this by checking for the row first and choosing update instead.
	 */
	private static final String	TABLE_METADATA_CREATE			= 
		"create table if not exists " + TABLE_METADATA + " (" +
		"storage text not null," +
		"userid text not null," +
		"appid text not null," +
		"path text not null," +
		"hash text not null," +
		"version text not null," +
		"contenttype text not null," +
		"size real not null," +
		"created real not null," +
		"modified real not null," +
		"deleted real not null," +
		"primary key(storage,userid,appid,path)" +
		");";

	/**
	 * Result columns are read by position in fetchMetadata: 0 hash through 6 deleted. Reordering
	 * them here requires matching changes there.
	 */
	private static final String	TABLE_METADATA_SELECT_PATH		= 
		"select hash,version," +
		"contenttype,size,created,modified,deleted from " +
		TABLE_METADATA + " where storage=? and userid=? and " +
		"appid=? and path=?";

	private static final String	TABLE_METADATA_INSERT			= 
		"insert into CLFileMetadata" +
		"(storage,userid,appid,path,hash,version,contenttype,size,created,modified,deleted) " +
		"values(?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * The seven value parameters come before the four key parameters, and updateMetadata binds
	 * indexes 1–7 then 8–11 in that order.
	 */
	private static final String	TABLE_METADATA_UPDATE			= 
		"update CLFileMetadata set " +
		"hash=?,version=?,contenttype=?,size=?,created=?,modified=?,deleted=? " +
		"where storage=? and userid=? and appid=? and path=?";

	private static final String	TABLE_METADATA_DELETE			= 
		"delete from CLFileMetadata " +
		"where storage=? and userid=? and appid=? and path=?";

	/**
	 * Only rows with deleted greater than zero are returned, sorted by path. A row with deleted 0
	 * is treated as live and skipped.
	 */
	private static final String	TABLE_METADATA_REMOVED_SELECT	= 
		"select path,hash,version," +
		"contenttype,size,created,modified,deleted from " +
		TABLE_METADATA + " where deleted > 0 and storage=? and userid=? and " +
		"appid=?  order by path";

	/**
	 * Each cached statement stays null until first use and is set back to null by close(), so the
	 * next call compiles it again.
	 */
	private DbHelper						mDbHelper;
	private SQLiteStatement			mInsert_metadata_statement;
	private SQLiteStatement			mUpdate_metadata_statement;
	private SQLiteStatement			mDelete_metadata_statement;

	private static class DbHelper extends SQLiteOpenHelper {
		private static final String	TAG	= "OpenHelper";

		DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * {@inheritDoc}
		 */
		public void onCreate(SQLiteDatabase db) {
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Creating Database");
			}
			db.execSQL(TABLE_METADATA_CREATE);
		}

		/**
		 * {@inheritDoc}
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Since the version is still 1 this runs only after DATABASE_VERSION is raised.
			// Existing rows are discarded rather than migrated.
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Upgrading database");
			}

			// drop the old table and recreate it
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_METADATA);

			this.onCreate(db);
		}
	}
	
	CLDBManager(Context ctx) {
		mDbHelper = new DbHelper(ctx);
	}

	/**
	 * Only the helper is closed, not set to null. A later getWritableDatabase call on it reopens
	 * the database, so the manager stays usable after close.
	 */
	synchronized void close() {
		if (mInsert_metadata_statement != null) {
			mInsert_metadata_statement.close();
			mInsert_metadata_statement = null;
		}
		if (mUpdate_metadata_statement != null) {
			mUpdate_metadata_statement.close();
			mUpdate_metadata_statement = null;
		}
		if (mDelete_metadata_statement != null) {
			mDelete_metadata_statement.close();
			mDelete_metadata_statement = null;
		}
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * Upserts by key. For example, the first call for path "/a.txt" finds no row and inserts one;
	 * a second call for the same path under the same storage, user and app updates that row
	 * instead.
	 */
	synchronized void setMetadata(IBMDataFile file) throws IBMDataFileException {
		final String storage = CLClientManager.getManager().getStorageProvider().getType();
		final ConnectionParams params = CLClientManager.getParams();
		final String userId = params.getUserId();
		final String appId = params.getAppId();

		// fetchMetadata is synchronized too, and this nested call works because Java monitors are
		// reentrant. It throws its own IBMDataFileException, which is why it sits outside the try.
		IBMDataFile f = fetchMetadata(file.getPath());
		try {
			if (f != null) {
				updateMetadata(storage, userId, appId, file);
			} else {
				insertMetadata(storage, userId, appId, file);
			}
		} catch (Throwable error) {
			throw new IBMDataFileException("com.ibm.cloud.database", error);
		}
	}

	/**
	 * Binds all eleven columns in the same order as TABLE_METADATA_INSERT. Size is bound as a
	 * double and the three timestamps as longs.
	 */
	private void insertMetadata(String storage, String userId, String appId, IBMDataFile file) {
		if (null == mInsert_metadata_statement) {
			mInsert_metadata_statement = mDbHelper.getWritableDatabase().compileStatement(CLDBManager.TABLE_METADATA_INSERT);
		}
		mInsert_metadata_statement.bindString(1, storage);
		mInsert_metadata_statement.bindString(2, userId);
		mInsert_metadata_statement.bindString(3, appId);
		mInsert_metadata_statement.bindString(4, file.getPath());
		mInsert_metadata_statement.bindString(5, file.getHash());
		mInsert_metadata_statement.bindString(6, file.getVersion());
		mInsert_metadata_statement.bindString(7, file.getContentType());
		mInsert_metadata_statement.bindDouble(8, file.getSize());
		mInsert_metadata_statement.bindLong(9, file.getCreated());
		mInsert_metadata_statement.bindLong(10, file.getModified());
		mInsert_metadata_statement.bindLong(11, file.getDeleted());
		mInsert_metadata_statement.executeInsert();
		// Clearing after each run drops the bound values. Every call rebinds all parameters
		// anyway, so no value from one call carries into the next.
		mInsert_metadata_statement.clearBindings();
	}

	private void updateMetadata(String storage, String userId, String appId, IBMDataFile file) {
		if (null == mUpdate_metadata_statement) {
			mUpdate_metadata_statement = mDbHelper.getWritableDatabase().compileStatement(CLDBManager.TABLE_METADATA_UPDATE);
		}
		mUpdate_metadata_statement.bindString(1, file.getHash());
		mUpdate_metadata_statement.bindString(2, file.getVersion());
		mUpdate_metadata_statement.bindString(3, file.getContentType());
		mUpdate_metadata_statement.bindDouble(4, file.getSize());
		mUpdate_metadata_statement.bindLong(5, file.getCreated());
		mUpdate_metadata_statement.bindLong(6, file.getModified());
		mUpdate_metadata_statement.bindLong(7, file.getDeleted());
		mUpdate_metadata_statement.bindString(8, storage);
		mUpdate_metadata_statement.bindString(9, userId);
		mUpdate_metadata_statement.bindString(10, appId);
		mUpdate_metadata_statement.bindString(11, file.getPath());
		mUpdate_metadata_statement.execute();
		mUpdate_metadata_statement.clearBindings();
	}

	/**
	 * Deleting a key that has no row changes nothing and raises no error.
	 */
	synchronized void deleteMetadata(String path) throws IBMDataFileException {
		try {
			final String storage = CLClientManager.getManager().getStorageProvider().getType();
			final ConnectionParams params = CLClientManager.getParams();
			final String userId = params.getUserId();
			final String appId = params.getAppId();

			if (null == mDelete_metadata_statement) {
				mDelete_metadata_statement = mDbHelper.getWritableDatabase().compileStatement(CLDBManager.TABLE_METADATA_DELETE);
			}
			mDelete_metadata_statement.bindString(1, storage);
			mDelete_metadata_statement.bindString(2, userId);
			mDelete_metadata_statement.bindString(3, appId);
			mDelete_metadata_statement.bindString(4, path);
			mDelete_metadata_statement.execute();
			mDelete_metadata_statement.clearBindings();
		} catch (Throwable error) {
			throw new IBMDataFileException("com.ibm.cloud.database", error);
		}
	}

	/**
	 * Returns null when no row matches, because moveToFirst is false on an empty cursor. Otherwise
	 * it rebuilds a CLFile from the seven selected columns.
	 */
	synchronized IBMDataFile fetchMetadata(String path) throws IBMDataFileException {
		IBMDataFile result = null;
		try {
			final String storage = CLClientManager.getManager().getStorageProvider().getType();
			final ConnectionParams params = CLClientManager.getParams();
			final String userId = params.getUserId();
			final String appId = params.getAppId();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(CLDBManager.TABLE_METADATA_SELECT_PATH, new String[] { storage, userId, appId, path });
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					String hash = cursor.getString(0);
					String version = cursor.getString(1);
					String contentType = cursor.getString(2);
					double size = cursor.getDouble(3);
					long created = cursor.getLong(4);
					long modified = cursor.getLong(5);
					long deleted = cursor.getLong(6);
					result = new CLFile(path, created, modified, deleted, hash, version, contentType, size);
				}
				cursor.close();
			}
		} catch (Throwable error) {
			throw new IBMDataFileException("com.ibm.cloud.database", error);
		}

		return result;
	}

	/**
	 * Returns an empty array, not null, when no rows are marked deleted or the cursor is null.
	 * Null is returned only if an exception is thrown, and that is wrapped and rethrown.
	 */
	synchronized IBMDataFile[] fetchRemovedMetadatas() throws IBMDataFileException {
		IBMDataFile result[] = null;
		try {
			final String storage = CLClientManager.getManager().getStorageProvider().getType();
			final ConnectionParams params = CLClientManager.getParams();
			final String userId = params.getUserId();
			final String appId = params.getAppId();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
	
			Cursor cursor = db.rawQuery(CLDBManager.TABLE_METADATA_REMOVED_SELECT, new String[] { storage, userId, appId });
			ArrayList<IBMDataFile> array = new ArrayList<IBMDataFile>();
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					// The do/while form is safe here only because moveToFirst has already
					// confirmed there is a first row.
					do {
						String path = cursor.getString(0);
						String hash = cursor.getString(1);
						String version = cursor.getString(2);
						String contentType = cursor.getString(3);
						double size = cursor.getDouble(4);
						long created = cursor.getLong(5);
						long modified = cursor.getLong(6);
						long deleted = cursor.getLong(7);
						CLFile file = new CLFile(path, created, modified, deleted, hash, version, contentType, size);
						array.add(file);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			// The array is sized exactly to the list, so toArray fills it in place without
			// allocating another.
			result = array.toArray(new IBMDataFile[array.size()]);
		} catch (Throwable error) {
			throw new IBMDataFileException("com.ibm.cloud.database", error);
		}

		return result;
	}

}
