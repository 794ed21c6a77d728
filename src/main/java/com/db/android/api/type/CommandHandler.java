/*
 * Forwards each received message to the handleCmd of a PageLifecycle that it holds only weakly.
 */
package com.db.android.api.type;

import android.os.Handler;
import android.os.Message;

import com.db.android.api.inter.PageLifecycle;

import java.lang.ref.WeakReference;

/**
 * 处理广告指令的handler，以弱引用持有广告对象，避免内存泄漏
 */
class CommandHandler extends Handler {
	WeakReference<PageLifecycle> mWeakReference;

	public CommandHandler(PageLifecycle cycle) {
		this.mWeakReference = new WeakReference<PageLifecycle>(cycle);
	}

	@Override
	public void handleMessage(Message msg) {
		PageLifecycle cycle = mWeakReference.get();
		// Messages that arrive after that object is collected are dropped.
		if (cycle != null) {
			cycle.handleCmd(msg);
		}
	}
}
