/*
 * Opens the retry cache database, which holds one table, dbcaches, keyed by cacheId with url,
 * timestamp and times columns.
 */
package com.db.android.api.retry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CacheDbHelper extends SQLiteOpenHelper {

	private static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS dbcaches (cacheId VARCHAR PRIMARY KEY, url VARCHAR, timestamp LONG, times INTEGER)";
	private static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS dbcaches";

	public CacheDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// The factory and version arguments are ignored: the helper always opens with no cursor
		// factory and schema version 1.
		super(context, name, null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops and recreates the table, discarding every cached row.
		db.execSQL(DROP_TABLE_SQL);
		db.execSQL(CREATE_TABLE_SQL);
	}
}
