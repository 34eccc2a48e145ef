package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the canvas's maximum bitmap size into MaxTextureSize the first time it draws with
 * hardware acceleration.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);//so ondraw will be called
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);//so ondraw will be called
	}
	
	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if (canvas.isHardwareAccelerated()){//hardware is not available in the layout editor
				MaxTextureSize.width = canvas.getMaximumBitmapWidth();
				MaxTextureSize.height = canvas.getMaximumBitmapHeight();
			}
		}
		// Turning drawing off after the first pass means the size is read once; on a software
		// canvas the values are left unchanged.
		setWillNotDraw(true);//no need to do onDraw again after the first time it has been called		
	}
}
