/*
 * Runs resend work one task at a time on a single lazily started HandlerThread. enqueue wraps a
 * new tracking URL in a DescriptorEntity, and retryPending replays every entity cached in
 * DescriptorCache. Each entity becomes a RetrySendTask posted to the shared handler, so sends
 * never overlap.
 */
package com.db.android.api.retry;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.db.android.api.entity.DescriptorEntity;
import com.db.android.api.utils.BitmapCommonUtils;
import com.db.android.api.utils.DeviceInfo;

import java.util.List;

public class RetryScheduler {
	private static Handler handler = null;
	
	private static HandlerThread handlerThread = null;
	
	private static long nextRetryTime = 0;
	
	/**
	 * Creates the thread and its handler once under the class lock; post calls this first because
	 * handler stays null until then.
	 */
	private static void ensureThread(){
		synchronized (RetryScheduler.class) {
			if (handlerThread == null) {
				handlerThread = new HandlerThread("DBMonitor");
				handlerThread.start();
				handler = new Handler(handlerThread.getLooper());
			}
		}
	}
	
	public static void enqueue(Context context, String url) {
		post(context, new DescriptorEntity(url));
	}
	
	private static void post(Context context, DescriptorEntity entity){
		ensureThread();
		handler.post(new RetrySendTask(context, entity));
	}
	
	public synchronized static void retryPending(Context context){
		long now = BitmapCommonUtils.getCurrentTimeSeconds();
		// Skips when DeviceInfo reports network type "0", or while the throttle time has not
		// passed; a nextRetryTime of 0 means no round has run yet.
		if (DeviceInfo.getNetworkType(context).equals("0") || (nextRetryTime != 0 && now < nextRetryTime)) {
			return;
		}
		DescriptorCache dbCache = DescriptorCache.getInstance(context);
		List<DescriptorEntity> descriptors = dbCache.getAll();
		if (descriptors == null || descriptors.size() == 0) {
			return;
		}
		// 10000 * n / 1000 is 10 seconds per entity: 12 cached rows at now 5000 block further
		// rounds until 5120.
		nextRetryTime = now + (10000 * descriptors.size() / 1000);
		for (DescriptorEntity descriptor : descriptors) {
			post(context, descriptor);
		}
	}
}
