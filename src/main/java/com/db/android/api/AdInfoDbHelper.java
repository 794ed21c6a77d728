/*
 * Creates and maintains the single table behind AdDatabase. onCreate builds it, and onUpgrade
 * drops and rebuilds it, discarding every row. The constructor passes a null cursor factory and
 * version 1 to the superclass whatever arguments it receives, so the upgrade path runs only if
 * that fixed version changes.
 */
package com.db.android.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * dbHelper
 */
final class AdInfoDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Columns without a declared type, such as adId, ctime, opendate and closedate, have no type
	 * affinity in SQLite, so each value keeps the type it was written with.
	 */
	private static String CREATE_TABLE_SQL = 
		"CREATE TABLE IF NOT EXISTS "+"info"  
		+" ( id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"isSave INTEGER," +		//是否存储
		"showTimes INTEGER," +
		"dailyfreq INTEGER," +	//每日展示次数上限
		"closedate," +			//展示结束时间
		"clickparams," +		//点击参数
		"type INTEGER," +		//文件类型
		"isDownloading INTEGER," + //素材是否正在下载
		"ctime," +			//时间（用于排序）
		"md5s," +			//素材的md5字符串
		"totalfreq INTEGER," +//总展示次数上限
		"clickUrls," +		//点击链接地址
		"afterSeconds INTEGER," +//间隔秒数
		"clicktimes INTEGER," +	//点击次数
		"times INTEGER," +		//已展现次数
		"seconds INTEGER," +	//秒数
		"cipherkey," +			//密钥
		"adId," +				//广告id
		"adPosition INTEGER," +	//展现位置
		"opendate," +			//展示开始时间
		"iscloseadtag INTEGER," +	//是否关闭按钮
		"adType INTEGER," +		//广告类型
		"adMediaUrls," +		//广告素材地址（JSON数组）
		"onposeUrls" +			//第三方监测链接
		" )";
	
	private static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "
			+ "info";

	public AdInfoDbHelper(Context context,
			String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DROP_TABLE_SQL);
		db.execSQL(CREATE_TABLE_SQL);
	}
	
}
