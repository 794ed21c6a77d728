/*
 * Declares the calls a page answers: opening, fetching data locally or from the network, posting
 * data, building views from an id, handling OK, Back and Menu keys, handling Message commands, and
 * clearing.
 */
package com.db.android.api.inter;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

public interface PageLifecycle {
	void open();
	void open(boolean fromMap);
	void getFromLoc();
	void getDataFromNet();
	void postDataToNet();
	void initView(int id);
	boolean onKeyOkDown(View v,int keyCode, KeyEvent event);//Ok按键处理函数
	boolean onKeyBackDown(View v,int keyCode,KeyEvent event);//Back返回按键处理函数
	boolean onKeyMenuDown(View v,int keyCode,KeyEvent event);//menu菜单按键处理函数
	void loadData();
	void handleCmd(Message msg);
	void onClear();
}
