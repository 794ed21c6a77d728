/*
 * Callback that only defers to RequestCallback's default handling, used by reportError, whose
 * replies need no action.
 */
package com.db.android.api;

import com.db.android.api.callback.RequestCallback;

import java.io.File;

final class EmptyRequestCallback extends RequestCallback{
	public EmptyRequestCallback(){
		super();
	}
	
	public void onDownloadSuccess(String url, File file){
		super.onDownloadSuccess(url, file);
	}
	
	public void onFail(int code,String message){
		super.onFail(code, message);
	}

}
