/*
 * Serializes a string map as {key:value,...} and, for requests, replaces its contents with that
 * text encrypted under the app secret plus the app key.
 */
package com.db.android.api.utils;

import com.db.android.api.AppConfig;
import com.db.android.api.bitmap.core.AdLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapUtils {
	
	/**
	 * Entries follow the map's iteration order with no escaping, so a colon or comma inside a
	 * value is not distinguished; an empty map gives {}.
	 */
	public static String toMapString(Map<String, String> map){
		Set<String> set = map.keySet();
		String key = null;
		String value = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("{");
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			key = it.next();
			value = map.get(key);
			stringBuffer.append(key+":"+value);
			if(it.hasNext()){
				stringBuffer.append(",");
			}
		}
		stringBuffer.append("}");
		return stringBuffer.toString();
	}
	
	public static Map<String, String> signParams(Map<String, String> map){
		Set<String> set = map.keySet();
		String key = null;
		String value = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("{");
		for (Iterator<String> it = set.iterator(); it.hasNext();) {
			key = it.next();
			value = map.get(key);
			stringBuffer.append(key+":"+value);
			if(it.hasNext()){
				stringBuffer.append(",");
			}
		}
		stringBuffer.append("}");
		String jstr=stringBuffer.toString();
		AdLog.log("value:"+jstr);
		// Clears and refills the caller's own map, so {a=1} becomes exactly key and appkey
		// entries. If encryption throws, the returned map is empty.
		map.clear();
		try {
			map.put("key", AesEncryptor.encrypt(AppConfig.getAppSecret(), jstr));
			map.put("appkey", AppConfig.getAppKey());
			// Encrypts a second time for the log; with the same key and iv this matches the stored
			// value.
			AdLog.log("encrypt value:"+ AesEncryptor.encrypt(AppConfig.getAppSecret(), jstr));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

}
