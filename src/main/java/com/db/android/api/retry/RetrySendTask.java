/*
 * Runnable that builds a RetrySender for one entity and sends it on the retry handler thread; the
 * outcome is written back through DescriptorCache.
 */
package com.db.android.api.retry;

import android.content.Context;

import com.db.android.api.entity.DescriptorEntity;

final class RetrySendTask implements Runnable {

	private final Context context;
	private final DescriptorEntity entity;
	
	RetrySendTask(Context context, DescriptorEntity entity){
		this.context = context;
		this.entity = entity;
	}

	@Override
	public final void run() {
		RetrySender sender = new RetrySender(context, entity);
		sender.send();
	}
}
