/*
 * Stores ad records in one SQLite table through AdInfoDbHelper and chooses which stored ad to
 * show. A single process-wide instance holds the application context. Each operation opens a fresh
 * helper, runs one statement or query, and closes it, so no connection is kept between calls. save
 * inserts or updates by adId, and the read methods turn cursor rows into InfoEntity objects. The
 * selection methods pass each row through isOnTime, which deletes an expired ad's row and cached
 * media as a side effect of reading.
 */
package com.db.android.api;

import android.content.Context;
import android.database.Cursor;

import com.db.android.api.bitmap.core.AdLog;
import com.db.android.api.entity.InfoEntity;
import com.db.android.api.retry.DescriptorCache;
import com.db.android.api.utils.BitmapCommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告信息数据管理类（操作数据库类）
 */
public final class AdDatabase {
	
	/**
	 * Set by the constructor to the application context, so it can outlive any Activity; every
	 * helper in this class is built from it.
	 */
	private static Context appContext;
	
	private static final String DB_NAME = "dbinfo.db";		//数据库名称
	private static final String TABLE_NAME = "info";		//广告信息表
	private static final int DB_VERSION = 1;				//数据库版本
	
	private static AdDatabase instance = null;	
	
	private AdDatabase(Context context){
		appContext = context;
	}
	
	/**
	 * Only the first call's context is kept, and later calls return the same instance whatever
	 * context they pass.
	 */
	public static AdDatabase getInstance(Context context) {
		// The lock is DescriptorCache's class object, so it is shared with any other code that
		// locks on that class.
		synchronized (DescriptorCache.class) 
		{
			if (instance == null) {
				instance = new AdDatabase(context.getApplicationContext());
			}
			return instance;
		}
	}
	
	public static void init(Context context){
		//初始化db
		getInstance(context);
	}
	
	/**
	 * 保存广告（已存在时更新）
	 * @param info
	 */
	public synchronized void save(InfoEntity info){
		
		// save is synchronized on this instance, so the exists check and the following insert or
		// update cannot interleave with another save or updateIfExists; unsynchronized methods can
		// still run in between.
		if(exists(info)){
			AdLog.log("update:"+info.getAdId()+",:"+info.getIsSave());
			update(info);
			return;
		}else{
    		AdLog.log("save:"+info.getAdId()+",:"+info.getIsSave());
    		insert(info);
    	}
	}
	
	/**
	 * 更新广告（广告存在时）
	 * @param info
	 */
	public synchronized void updateIfExists(InfoEntity info){
		if(exists(info)){
			update(info);
		}
	}
	
	/**
	 * 获取广告
	 * @param adid 广告id
	 * @return 广告信息，出错时为null
	 */
	public InfoEntity findByAdId(String adid){
		
		InfoEntity infoEntity = null;
		
		try{
			AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
	        // When no row matches, the loop below never runs and the caller gets this blank entity
	        // rather than null; null signals only an exception.
	        infoEntity = new InfoEntity();
	        Cursor cursor =dbHelper.getReadableDatabase()
					.rawQuery("SELECT * FROM "+TABLE_NAME+" where adId = ? ", new String[]{adid+""});
	        // Only the first matching row is read, even if several rows share the adId.
	        while(cursor.moveToNext()){
	        	infoEntity.setData(cursor);
	        	break;
	        }
	        cursor.close();
	        dbHelper.close();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return infoEntity;
	}
	
	/**
	 * 删除数据表
	 */
	public void dropTable(){
		AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
		dbHelper.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		dbHelper.close();
	}
	
	/**
	 * 根据adid删除数据
	 * @param adid 广告id
	 */
	public void deleteByAdId(String adid){
		AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
		dbHelper.getWritableDatabase().delete(TABLE_NAME, "adId = ? ", new String[]{adid+""});
		dbHelper.close();
	}
	
	/**
	 * 获取可用的广告
	 * @param adPosition 广告展现位置
	 * @return 可用广告，无可用广告时为null
	 */
	public InfoEntity getAvailableAd(int adPosition)
	{
		// Rows come newest ctime first, so the first ad that is inside its time window and under
		// each frequency limit it has wins. For example, dailyfreq 3 with times 2 qualifies, and
		// dailyfreq 0 with totalfreq 0 means no limit.
		try{
			List<InfoEntity> list = new ArrayList<InfoEntity>();
			
			AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
	        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM "+ TABLE_NAME +" WHERE isSave= ?  and adPosition= ?  ORDER BY ctime desc", 
					new String[]{"1",adPosition+""});
	        
	        if(cursor.getCount() > 0){
		        while(cursor.moveToNext()){
		        	InfoEntity info = new InfoEntity();
		        	info.setData(cursor);
		        	list.add(info);
		        }
	        }
	        
	        cursor.close();
	        dbHelper.close();
	        
	        InfoEntity info = null;
	        if(!BitmapCommonUtils.isListEmpty(list)){
	        	int i = 0;
	        	// Rows are checked in ctime order, and isOnTime may delete the row being checked.
	        	for(i=0;i<list.size();i++){
	        		info = list.get(i);
		        	if(isOnTime(info)){
		        		if (info.getDailyfreq()>0 && info.getTimes() < info.getDailyfreq()
		        				&& (info.getTotalfreq()==0 || info.getTimes() < info.getTotalfreq())) {
		        			AdLog.log("有广告  adid:"+info.getAdId());
		        			return info;
						}else if(info.getDailyfreq()==0 && info.getTotalfreq()>0 && info.getTimes() < info.getTotalfreq()){
							AdLog.log("有广告  adid:"+info.getAdId());
		        			return info;
						}else if(info.getDailyfreq()==0 && info.getTotalfreq()==0){
							AdLog.log("有广告  adid:"+info.getAdId());
		        			return info;
						}
		        	}
	        		AdLog.log("无可用广告");
	        		// Cleared on every miss so that a loop ending without a match returns null
	        		// below.
	        		info = null;
	        	}
         		return info;
	        }
	        return null;
		}catch(Exception e){
			// Any exception, including a non-numeric opendate or closedate parsed in isOnTime,
			// ends the search with null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取可用广告列表（固定查询展现位置2）
	 * @param adPosition 广告展现位置
	 * @return 可用广告列表，无数据时为null
	 */
	public List<InfoEntity> getAdList(int adPosition)
	{
		try{
			List<InfoEntity> list = new ArrayList<InfoEntity>();
			List<InfoEntity> results = new ArrayList<InfoEntity>();
			AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
	        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM "+ TABLE_NAME +" WHERE isSave= ? and adPosition= ? ORDER BY ctime desc", 
					new String[]{"1", 2+""});
	        
	        if(cursor.getCount() > 0){
		        while(cursor.moveToNext()){
		        	InfoEntity info = new InfoEntity();
		        	info.setData(cursor);
		        	list.add(info);
		        }
	        }
	        cursor.close();
	        dbHelper.close();
	        
	        if(!BitmapCommonUtils.isListEmpty(list)){
	        	InfoEntity info = null;
	        	int i = 0;
	        	for(i=0;i<list.size();i++){
	        		info = list.get(i);
		        	// Expired ads are deleted here as well, and ads not yet open are skipped but
		        	// kept. The result is an empty list when rows exist but none is on time, and
		        	// null when no row matched the query.
		        	if(isOnTime(info)){
		        		AdLog.log("有广告  adid:"+info.getAdId());
	        			results.add(info);
		        	}
	        	}
         		return results;
	        }
	        return null;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 广告是否存在
	 * @param info
	 * @return
	 */
	private boolean exists(InfoEntity info){
		
		boolean isExists = false;
		
		AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
				"SELECT * FROM " + TABLE_NAME + " WHERE adId = ? ",
				new String[]{info.getAdId()+""});
        // One row is enough to report the adId as present.
        while(cursor.moveToNext()){
        	isExists = true;
        	break;
        }
        cursor.close();
        dbHelper.close();
        return isExists;
	}
	
	/**
	 *  查询数据条数
	 * @return 0 is empty
	 */
	@SuppressWarnings("unused")
	private int size(){
		int size = 0;
		try {
			AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
	        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
					"select count(*) from "+ TABLE_NAME, 
					null);
			// count(*) yields exactly one row, so moveToFirst and column 0 give the count; on any
			// error the method returns 0.
			cursor.moveToFirst();
	        size = cursor.getInt(0);
	        cursor.close();
	        dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return size;
	}
	
	/**
	 * DB Insert
	 * @param info
	 */
	private void insert(InfoEntity info){
		// Insert failures are printed and swallowed, whereas update lets its exceptions reach
		// save's caller.
		try{
			AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
			dbHelper.getWritableDatabase().insert(TABLE_NAME, null, info.toContentValues());
			dbHelper.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * DB Update
	 * @param info
	 */
	private void update(InfoEntity info) {
		AdInfoDbHelper dbHelper = new AdInfoDbHelper(appContext, DB_NAME, null, DB_VERSION);
		dbHelper.getWritableDatabase().update(TABLE_NAME, info.toContentValues(), "adId = ? ",
        		new String[]{info.getAdId()+""});
		dbHelper.close();
	}
	
	/**
     * 判断广告是否在展示周期，已过期的广告会被删除
     * @param info 广告信息类
     * @return
     */
    private boolean isOnTime(InfoEntity info){
		
		// opendate and closedate are parsed as epoch milliseconds to compare with
		// currentTimeMillis; non-numeric text throws NumberFormatException to the caller.
		long showBgntime = Long.parseLong(info.getOpendate());
		long showEndtime = Long.parseLong(info.getClosedate());
		long nowtime = System.currentTimeMillis();
		
		// Both bounds are inclusive. Example: opendate 1000 and closedate 2000 with now 2000 gives
		// true, while now 2001 deletes the ad.
		if(nowtime >= showBgntime && nowtime <= showEndtime)
		{
			AdLog.log("ontime");
			return true;
		}else if(nowtime > showEndtime){
			AdLog.log("out of date:adId "+info.getAdId());
    		deleteAdWithMedia(info);
		}
		return false;
	}
    
    /**
     * 删除广告和素材
     * @param info
     */
    public void deleteAdWithMedia(InfoEntity info){
    	//删除数据库
		deleteByAdId(info.getAdId());
    	//删除文件
		if(info.getAdType() == 1)
		{
			//删除图片（用图片加载器的类）
			List<String> mediaUrl = InfoEntity.parJSONArray(info.getAdMediaUrls());
			int i = 0;
			// For adType 1, adMediaUrls is a JSON array, and each URL's cached image is removed
			// through ImageLoader.
			for(i=0;i<mediaUrl.size();i++){
				String url = mediaUrl.get(i);
				ImageLoader.getInstance(appContext).removeCachedUrls(url);
			}
			
		}else{
			//删除文件
			AdManager.getInstance(appContext);
			// Other ad types pass the raw adMediaUrls string to AdManager.deleteFile, after the
			// instance is first fetched with the application context.
			AdManager.deleteFile(info.getAdMediaUrls());
		}
    }
}
