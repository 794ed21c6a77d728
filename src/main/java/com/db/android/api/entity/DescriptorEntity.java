/*
 * Records one cache entry's URL, an id, its creation time in milliseconds and a counter, and turns
 * them into ContentValues for a database row. The one-argument constructor stamps the current
 * time, sets the counter to zero and derives the id from these. The no-argument constructor leaves
 * every field at its default, to be filled through the setters.
 */
package com.db.android.api.entity;

import android.content.ContentValues;

import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.Md5Util;

/**
 * @ClassName: DescriptorEntity
 * @Description: 缓存的唯一标识符类，记录缓存对应的 URL、ID、缓存时间
 */
public class DescriptorEntity {
	/** 缓存对应的URL */
	private String URLTrackingCode;
	/** 缓存的唯一标识键ID */
	private String cacheId;
	/** 缓存时间的时间戳 */
	private long timestamp;
	private int times;

	/**
	 * 构造方法
	 * 
	 * @param URLTrackingCode
	 *            缓存路径
	 */
	public DescriptorEntity(String URLTrackingCode) {
		// 将 路径、缓存时间的时间戳、 随机数存入唯一标识符类
		this.URLTrackingCode = URLTrackingCode;
		// Set before the id is computed below, because the id hashes this timestamp.
		this.timestamp = System.currentTimeMillis();
		this.times = 0;
		// 产生此缓存的唯一标识键ID
		cacheId = Md5Util.md5(URLTrackingCode + timestamp + BitmapCommonUtils.getRandomNumber());
	}

	public DescriptorEntity() {

	}

	/**
	 * 保存对应缓存的URL
	 */
	public void setURLTrackingCode(String url) {
		URLTrackingCode = url;
	}

	public String getURLTrackingCode() {
		return URLTrackingCode;
	}

	/**
	 * 保存对应缓存的唯一标识键ID
	 */
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public String getCacheId() {
		return cacheId;
	}

	/**
	 * 保存对应缓存的创建时间
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * 获取对应缓存的创建时间，精确到秒
	 */
	public long getTimestampInSeconds() {
		// Integer division drops the remainder, e.g. 1500 ms gives 1.
		return this.timestamp / 1000;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public int getTimes() {
		return this.times;
	}

	public void resetCacheId() {
		// Derives the id the same way as the constructor, but from the URL and timestamp as they
		// are now plus a new random number.
		this.cacheId = Md5Util.md5(URLTrackingCode + timestamp + BitmapCommonUtils.getRandomNumber());
	}

	/**
	 * 将对象转换为数据库可保存的 ContentValues
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		// Keys are column names; the URL goes under "url", not under its field name.
		cv.put("cacheId", cacheId);
		cv.put("url", URLTrackingCode);
		cv.put("timestamp", timestamp);
		cv.put("times", times);
		return cv;
	}

}
