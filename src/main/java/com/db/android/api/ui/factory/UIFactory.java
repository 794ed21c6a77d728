/*
 * Builds RelativeLayout parameters from design coordinates, scaled to the screen by Axis, with the
 * view placed through its left and top margins.
 */
package com.db.android.api.ui.factory;

import android.widget.RelativeLayout;

public class UIFactory {
	public static RelativeLayout.LayoutParams createRelativeLayoutParams(int x, int y,int width, int height, boolean scale) {
		x = Axis.scaleX(x);
		y = Axis.scaleY(y);
		// -1 and -2 stand for wrap and fill; any other value is a design size. On 1280x800 with
		// 200x200, scale true gives 148x148, while false gives 133 wide and 148 high.
		if(width==-1){
			width=RelativeLayout.LayoutParams.WRAP_CONTENT;
		}else if(width==-2){
			width=RelativeLayout.LayoutParams.FILL_PARENT;
		}else{
			width=scale?Axis.scale(width):Axis.scaleX(width);
		}
		
		if(height==-1){
			height=RelativeLayout.LayoutParams.WRAP_CONTENT;
		}else if(height==-2){
			height=RelativeLayout.LayoutParams.FILL_PARENT;
		}else{
			height=scale?Axis.scale(height):Axis.scaleY(height);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		// Right and bottom margins stay 0, so only x and y position the view.
		params.setMargins(x, y, 0,0);
		return params;
	}
}
