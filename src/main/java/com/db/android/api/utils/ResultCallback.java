/*
 * Receives CommandRunner's map and stores its MemTotal entry, with an MB suffix, in
 * DeviceInfo.memTotal; the null sent on a failed read is ignored.
 */
package com.db.android.api.utils;

import java.util.Map;

public class ResultCallback {

    public void  onResult(Map<String,String> map){
        try {
			if(map==null){
				return;
			}
			DeviceInfo.memTotal = map.get("MemTotal") + "MB";
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Package-private, so only code in this package can create one, though the class is public.
     */
    ResultCallback() {
    }
}
