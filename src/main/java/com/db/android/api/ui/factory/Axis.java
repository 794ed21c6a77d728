/*
 * Holds the screen's long and short sides, read from the display metrics, and scales sizes from a
 * 1920x1080 design to the screen with integer arithmetic. init must run before any scale method,
 * because until then w and h are 0 and every result is 0.
 */
package com.db.android.api.ui.factory;

import android.content.Context;
import android.util.DisplayMetrics;

public class Axis {
	
	public static final int width=1920,heigt=1080;
	
	public static int w;//长边
	public static int h;//短边
	
	public static void init(Context context){
		// Runs only while a side is still 0, so later calls keep the first values.
		if(w==0||h==0){
			DisplayMetrics dm=context.getResources().getDisplayMetrics();
			w=dm.widthPixels;
			h=dm.heightPixels;
			// Puts the longer side in w whatever the orientation, so 1080x1920 portrait is stored
			// as w=1920, h=1080.
			if(h>w){
				w=dm.heightPixels;
				h=dm.widthPixels;
			}else{
				w=dm.widthPixels;
				h=dm.heightPixels;
			}
			if(h==672){
				h=720;
			}else if(h==1008){
				h=1080;
			}
		}
	}
	
	public static int scaleX(int px){
		// Integer division truncates: on a 1280-wide screen, scaleX(100) = 128000/1920 = 66.
		return px*w/width;
	}
	
	public static int scaleY(int px){
		return px*h/heigt;
	}
	
	public static int scale(int px){
		return px*Math.min(w, h)/Math.min(width, heigt);
	}
}
