/*
 * The push metrics store: one table of the app's SQLite database "ibm_push_metrics.db", a row per recorded metric,
 * kept in the order they were added. open() must come before adding or reading, and close() after; removing opens
 * a connection of its own, as it is called without open() and after close(), from the thread that hears that the
 * metrics were sent. removeReadMetrics removes only the rows that this object's getAllMetrics read, so that rows added
 * while they were being sent stay.
 */
package com.ibm.mobile.services.push.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ibm.mobile.services.push.internal.metrics.Metric;

import java.util.ArrayList;
import java.util.Date;

public class MetricsDataAccess {

	private static final String DATABASE = "ibm_push_metrics.db";
	private static final String TABLE = "metrics";

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DATABASE, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT NOT NULL, value TEXT, timeStamp INTEGER NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Context context;
	private final Helper helper;
	private SQLiteDatabase database;
	/** The id of the newest row that getAllMetrics read */
	private long lastRead;

	public MetricsDataAccess(Context context) {
		this.context = context;
		helper = new Helper(context);
	}

	public void open() {
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
		database = null;
	}

	public void addMetric(String action, String value, Date timeStamp) {
		ContentValues row = new ContentValues();
		row.put("action", action);
		row.put("value", value);
		row.put("timeStamp", timeStamp.getTime());
		database.insert(TABLE, null, row);
	}

	/**
	 * @return the stored metrics, oldest first
	 */
	public ArrayList<Metric> getAllMetrics() {
		ArrayList<Metric> metrics = new ArrayList<Metric>();
		Cursor rows = database.query(TABLE, new String[] { "action", "value", "timeStamp", "id" }, null, null, null, null, "id");
		try {
			while (rows.moveToNext()) {
				metrics.add(new Metric(rows.getString(0), rows.getString(1), new Date(rows.getLong(2))));
				lastRead = rows.getLong(3);
			}
		} finally {
			rows.close();
		}
		return metrics;
	}

	public void removeAllMetrics() {
		remove(null, null);
	}

	public void removeReadMetrics() {
		remove("id <= ?", new String[] { String.valueOf(lastRead) });
	}

	private void remove(String where, String[] arguments) {
		Helper own = new Helper(context);
		try {
			own.getWritableDatabase().delete(TABLE, where, arguments);
		} finally {
			own.close();
		}
	}
}
