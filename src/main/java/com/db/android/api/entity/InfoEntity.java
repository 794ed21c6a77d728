/*
 * Holds one ad's settings and counters and moves them between three forms: a server JSON object
 * read by parser, a database row written by toContentValues, and a cursor row read back by
 * setData. Fields are public and also have getters and setters. setShowTimes ties showTimes to the
 * times counter. parJSONArray turns a JSON array string of strings into a Java list.
 */
package com.db.android.api.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.db.android.api.utils.BitmapCommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告实体对象
 * 
 */
public class InfoEntity {

	public int id;// 编号
	public String adMediaUrls; // 广告资源URL
	public String onposeUrls; // 曝光地址
	public String clickUrls; // 点击地址
	public String md5s; // 广告媒体的md5值，校验媒体文件用
	public int isSave;// 广告是否是保存状态
	public int adType;// 广告类型
	public int afterSeconds; // 第x秒后开始曝光
	public int iscloseadtag; // 对应 isshowad 字段
	public int clicktimes; // 点击次数
	public int seconds; // 展示秒数
	public int adPosition; // 广告位置
	public String ctime; // 创建时间
	public String opendate; // 开始投放时间
	public String closedate; // 结束投放时间
	public String clickparams; // 点击以后发送URL后带的参数
	public String cipherkey; // 密钥
	public int dailyfreq; // 每天投放的最大次数
	public int totalfreq; // 总投放的最大次数
	public int showTimes;// 相同广告的展示次数
	public String adId;// 广告ID
	public int isDownloading;// 是否下载广告
	public int times;// 展示时累加的次数

	public int getIsDownloading() {
		return isDownloading;
	}

	public void setIsDownloading(int isDownloading) {
		this.isDownloading = isDownloading;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public int getShowTimes() {
		return showTimes;
	}

	/**
	 * Any positive value adds one to times, whatever showTimes was before: with times 2,
	 * setShowTimes(5) leaves times 3 and showTimes 5. setShowTimes(0) changes only showTimes.
	 */
	public void setShowTimes(int showTimes) {
		if (showTimes > 0) {
			setTimes(getTimes() + 1);// 设置大于0的展示次数时，times 同时加1
		}
		this.showTimes = showTimes;
	}

	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIsSave() {
		return isSave;
	}

	public void setIsSave(int isSave) {
		this.isSave = isSave;
	}

	/** 媒体类型 */
	public int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getOpendate() {
		return opendate;
	}

	public void setOpendate(String opendate) {
		this.opendate = opendate;
	}

	public String getClosedate() {
		return closedate;
	}

	public void setClosedate(String closedate) {
		this.closedate = closedate;
	}

	public int getIscloseadtag() {
		return iscloseadtag;
	}

	public void setIscloseadtag(int iscloseadtag) {
		this.iscloseadtag = iscloseadtag;
	}

	public String getClickparams() {
		return clickparams;
	}

	public void setClickparams(String clickparams) {
		this.clickparams = clickparams;
	}

	public int getClicktimes() {
		return clicktimes;
	}

	public void setClicktimes(int clicktimes) {
		this.clicktimes = clicktimes;
	}

	public String getAdMediaUrls() {
		return adMediaUrls;
	}

	public void setAdMediaUrls(String adMediaUrls) {
		this.adMediaUrls = adMediaUrls;
	}

	public String getMd5s() {
		return md5s;
	}

	public void setMd5s(String md5s) {
		this.md5s = md5s;
	}

	public int getAfterSeconds() {
		return afterSeconds;
	}

	public void setAfterSeconds(int afterSeconds) {
		this.afterSeconds = afterSeconds;
	}

	public int getAdPosition() {
		return adPosition;
	}

	public void setAdPosition(int adPosition) {
		this.adPosition = adPosition;
	}

	public int getAdType() {
		return adType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public String getCipherkey() {
		return cipherkey;
	}

	public void setCipherkey(String cipherkey) {
		this.cipherkey = cipherkey;
	}

	public int getDailyfreq() {
		return dailyfreq;
	}

	public void setDailyfreq(int dailyfreq) {
		this.dailyfreq = dailyfreq;
	}

	public int getTotalfreq() {
		return totalfreq;
	}

	public void setTotalfreq(int totalfreq) {
		this.totalfreq = totalfreq;
	}

	public String getOnposeUrls() {
		return onposeUrls;
	}

	public void setOnposeUrls(String onposeUrls) {
		this.onposeUrls = onposeUrls;
	}

	public String getClickUrls() {
		return clickUrls;
	}

	public void setClickUrls(String clickUrls) {
		this.clickUrls = clickUrls;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	/**
	 * Uses the field names as column keys. id is not put, so it is not written from this map,
	 * while setData reads it back from column "id".
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("isSave", isSave);
		cv.put("showTimes", showTimes);
		cv.put("dailyfreq", dailyfreq);
		cv.put("closedate", closedate);
		cv.put("clickparams", clickparams);
		cv.put("type", type);
		cv.put("isDownloading", isDownloading);
		cv.put("ctime", ctime);
		cv.put("md5s", md5s);
		cv.put("totalfreq", totalfreq);
		cv.put("clickUrls", clickUrls);
		cv.put("afterSeconds", afterSeconds);
		cv.put("clicktimes", clicktimes);
		cv.put("times",times);
		cv.put("seconds", seconds);
		cv.put("cipherkey", cipherkey);
		cv.put("adId", adId);
		cv.put("adPosition", adPosition);
		cv.put("opendate", opendate);
		cv.put("iscloseadtag", iscloseadtag);
		cv.put("adType", adType);
		cv.put("adMediaUrls", adMediaUrls);
		cv.put("onposeUrls", onposeUrls);
		return cv;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must move the cursor first.
	 * Every column named here, including "id", must be in the cursor's projection.
	 */
	public void setData(Cursor cursor) {
		adId = cursor.getString(cursor.getColumnIndex("adId"));
		adMediaUrls = cursor.getString(cursor.getColumnIndex("adMediaUrls"));
		cipherkey = cursor.getString(cursor.getColumnIndex("cipherkey"));
		clickparams = cursor.getString(cursor.getColumnIndex("clickparams"));
		clickUrls = cursor.getString(cursor.getColumnIndex("clickUrls"));
		closedate = cursor.getString(cursor.getColumnIndex("closedate"));
		ctime = cursor.getString(cursor.getColumnIndex("ctime"));
		md5s = cursor.getString(cursor.getColumnIndex("md5s"));
		onposeUrls = cursor.getString(cursor.getColumnIndex("onposeUrls"));
		opendate = cursor.getString(cursor.getColumnIndex("opendate"));
		adPosition = cursor.getInt(cursor.getColumnIndex("adPosition"));
		adType = cursor.getInt(cursor.getColumnIndex("adType"));
		afterSeconds = cursor.getInt(cursor.getColumnIndex("afterSeconds"));
		clicktimes = cursor.getInt(cursor.getColumnIndex("clicktimes"));
		dailyfreq = cursor.getInt(cursor.getColumnIndex("dailyfreq"));
		id = cursor.getInt(cursor.getColumnIndex("id"));
		iscloseadtag = cursor.getInt(cursor.getColumnIndex("iscloseadtag"));
		isDownloading = cursor.getInt(cursor.getColumnIndex("isDownloading"));
		isSave = cursor.getInt(cursor.getColumnIndex("isSave"));
		seconds = cursor.getInt(cursor.getColumnIndex("seconds"));
		showTimes = cursor.getInt(cursor.getColumnIndex("showTimes"));
		times = cursor.getInt(cursor.getColumnIndex("times"));
		totalfreq = cursor.getInt(cursor.getColumnIndex("totalfreq"));
		type = cursor.getInt(cursor.getColumnIndex("type"));
	}

	/**
	 * Fills only the fields that come from the server plus adPosition, cipherkey and ctime. id,
	 * adId, isSave, type, showTimes, times, clicktimes and isDownloading keep their values. Some
	 * JSON keys differ from field names: "viewurls" fills onposeUrls and "isshowad" fills
	 * iscloseadtag. A missing key gives "" through optString or 0 through optInt, not an
	 * exception.
	 */
	public void parser(JSONObject js, String cipherkey, final int adPosition) {
		setAdMediaUrls(js.optString("admediaurls"));
		setOnposeUrls(js.optString("viewurls"));
		setClickUrls(js.optString("clickurls"));
		setMd5s(js.optString("md5s"));
		// Must run after setAdMediaUrls, because the media type is worked out from the URL string
		// just stored.
		setAdType(BitmapCommonUtils.getMediaType(getAdMediaUrls()));
		setSeconds(js.optInt("seconds"));
		setAdPosition(adPosition);
		setIscloseadtag(js.optInt("isshowad"));
		setDailyfreq(js.optInt("dailyfreq"));// 每天投放总数
		setTotalfreq(js.optInt("totalfreq"));// 投放总数
		setCipherkey(cipherkey);
		setAfterSeconds(js.optInt("afterseconds"));
		setOpendate(js.optString("opendate"));
		setClosedate(js.optString("closedate"));
		// ctime is the current epoch time in milliseconds written as decimal text.
		setCtime(System.currentTimeMillis() + "");
		setClickparams(js.optString("clickparams"));
	}

	/**
	 * Returns null for null or empty input. It returns an empty list for an empty array or text
	 * that does not parse. Otherwise it returns one entry per element. Elements must be JSON
	 * strings, since each is cast to String and that cast is not guarded here.
	 */
	public static List<String> parJSONArray(String jsString) {
		if (TextUtils.isEmpty(jsString)) {
			return null;
		}

		List<String> list = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(jsString);
			// An empty array "[]" skips the loop and reaches the final return with an empty list.
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// 循环将json数组转换为string 存入到链接数组中
					list.add((String) jsonArray.get(i));
				}
				return list;
			}
		} catch (JSONException e) {
			// Malformed input comes here and falls through to return the still empty list. Callers
			// therefore get null only for empty input.
			e.printStackTrace();
		}

		return list;
	}
}
