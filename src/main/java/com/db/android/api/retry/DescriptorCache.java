/*
 * Keeps a process-wide SQLite store of tracking requests that still need resending, used by
 * RetrySender and RetryScheduler. save decides each row's fate from a send result. A success
 * deletes the row and a first failure inserts it. Later failures either update the row or delete
 * it once it is exhausted. Rows are matched on the cacheId and url pair, and each operation opens
 * its own CacheDbHelper and closes it afterwards.
 */
package com.db.android.api.retry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.db.android.api.entity.DescriptorEntity;
import com.db.android.api.utils.BitmapCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DescriptorCache {	
	private static final String DATABASE_NAME = "dbmonitor";
	private static final String TABLE_NAME = "dbcaches";
	private static final int DATABASE_VERSION = 1;

	/**
	 * 7 * 60 * 60 = 25200 seconds, so a row older than seven hours counts as expired.
	 */
	private static final int MAX_AGE_SECONDS = 7 * 60 * 60;
	private static final int MAX_CACHE_SIZE = 120;
	/**
	 * An entity whose times count has reached 10 is deleted on its next failed save rather than
	 * updated.
	 */
	private static final int MAX_RETRY_TIMES = 10;
	private static DescriptorCache instance = null;

	private Context context;

	private DescriptorCache(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Stores the application context, and the first caller's context wins for the life of the
	 * process.
	 */
	public static DescriptorCache getInstance(Context context) {
		synchronized (DescriptorCache.class) {
			if (instance == null) {
				instance = new DescriptorCache(context.getApplicationContext());
			}
			return instance;
		}
	}

	/**
	 * status true means the send succeeded. Any exception is swallowed, so callers never learn
	 * whether the save took effect.
	 */
	public synchronized void save(DescriptorEntity entity, boolean status) {
		try {
			if (status) {
				if (exists(entity)) {
					delete(entity);
				}
				return;
			}
			// Example: a row carrying times 3 and a fresh timestamp is updated to times 4; with
			// times 10, or with an age over 25200 seconds, it is deleted.
			if (exists(entity)) {
				if (isExhausted(entity)) {
					delete(entity);
				} else {
					update(entity);
				}
				return;
			}
			insert(entity);
		} catch (Exception e) {
			return;
		}

	}

	private void insert(DescriptorEntity entity) {
		try {
			// When 120 or more rows are stored, one row with the oldest timestamp is removed
			// before inserting.
			if (isFull()) {
				evictOldest();
			}
			CacheDbHelper databaseHelper = new CacheDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// The count is raised before writing, so a first failure is stored with times one
			// higher than the entity carried.
			entity.setTimes(entity.getTimes() + 1);
			db.insert(TABLE_NAME, null, entity.toContentValues());
			databaseHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void update(DescriptorEntity entity) {
		CacheDbHelper databaseHelper = new CacheDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		entity.setTimes(entity.getTimes() + 1);
		db.update(TABLE_NAME, entity.toContentValues(), "cacheId = ? AND url = ?", new String[] {
				entity.getCacheId() + "", entity.getURLTrackingCode() });
		databaseHelper.close();
	}

	private void delete(DescriptorEntity entity) {
		CacheDbHelper databaseHelper = new CacheDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		db.delete(TABLE_NAME, "cacheId = ? AND url = ?", new String[] {
				entity.getCacheId() + "", entity.getURLTrackingCode() });
		databaseHelper.close();
	}

	private void evictOldest() {
		CacheDbHelper databaseHelper = new CacheDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Oldest means smallest timestamp. On an empty table the cursor has no row and nothing is
		// deleted.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY timestamp ASC LIMIT 1", null);
		if (cursor.moveToNext()) {
			db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + "cacheId = ? AND url = ?" , new String[] {cursor.getString(cursor.getColumnIndex("cacheId")) + "",cursor.getString(cursor.getColumnIndex("url")) });
		}
		cursor.close();
		databaseHelper.close();
	}

	private boolean exists(DescriptorEntity entity) {
		boolean flag = false;
		CacheDbHelper databaseHelper = new CacheDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE cacheId = ? and url = ?", new String[] { entity.getCacheId() + "", entity.getURLTrackingCode() });
		if (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		databaseHelper.close();
		return flag;
	}

	/**
	 * Works in seconds: with now 100000 and timestamp 70000, the age is 30000, which exceeds
	 * 25200, so the entity is expired; an age of exactly 25200 is not.
	 */
	private static boolean isExpired(DescriptorEntity entity) {
		long timestamp = entity.getTimestampInSeconds();
		long now = BitmapCommonUtils.getCurrentTimeSeconds();
		if ((now - timestamp) > MAX_AGE_SECONDS) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isExhausted(DescriptorEntity entity) {
		if (entity.getTimes() >= MAX_RETRY_TIMES) {
			return true;
		} else if (isExpired(entity)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isFull() {
		if (size() >= MAX_CACHE_SIZE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A failing count query is printed and yields 0, which isFull treats as not full.
	 */
	private int size() {
		int size = 0;
		try {
			CacheDbHelper databaseHelper = new CacheDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
			SQLiteDatabase db = databaseHelper.getReadableDatabase();

			Cursor cursor = db.rawQuery("select count(*) from dbcaches", null);
			cursor.moveToFirst();
			size = cursor.getInt(0);
			cursor.close();
			databaseHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Returns an empty list when the table has no rows and null when reading fails, so callers
	 * must check both, as RetryScheduler does.
	 */
	public final List<DescriptorEntity> getAll() {
		List<DescriptorEntity> descriptors = new ArrayList<DescriptorEntity>();
		DescriptorEntity descriptor = null;
		try {
			CacheDbHelper databaseHelper = new CacheDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_NAME, new String[] { "cacheId", "url", "timestamp", "times" }, null, null, null, null, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					descriptor = new DescriptorEntity();
					descriptor.setCacheId(cursor.getString(cursor.getColumnIndex("cacheId")));
					descriptor.setURLTrackingCode(cursor.getString(cursor.getColumnIndex("url")));
					descriptor.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
					descriptor.setTimes(cursor.getShort(cursor.getColumnIndex("times")));
					descriptors.add(descriptor);
				}
			}
			cursor.close();
			databaseHelper.close();
			return descriptors;
		} catch (Exception e) {
			return null;
		}
	}
}
