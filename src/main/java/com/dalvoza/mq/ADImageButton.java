/*
 * An ImageButton that keeps an x and y offset, set together through setOffset and read back
 * through one getter each, and logs every change. Its hit rectangle is the one ImageButton
 * computes, with the bottom edge logged afterwards.
 */
package com.dalvoza.mq;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.dalvoza.mq.common.Debug;

public class ADImageButton extends ImageButton {

    public static final String TAG = "ADImageButton";
    
	private Drawable drawable;

	private float x_offset = 0;
	private float y_offset = 0;

	

    /************************************************************
     * Constructor and Override Method
     ************************************************************/
    public ADImageButton(Context context) {
        super(context);
    }

    @Override
    public void getHitRect(Rect outRect) {
        Debug.i(TAG, "getHitRect(Rect outRect)");
        super.getHitRect(outRect);
        Debug.i(TAG, "outRect.bottom :" + outRect.bottom);
    }
	
    /**
     * The two values are stored as given, with no range check. Within this class only getXOffset
     * and getYOffset read them.
     */
    public void setOffset(float endX, float endY){
        x_offset = endX;
        y_offset = endY;

        Debug.i(TAG, "x_offsex : " + x_offset);
        Debug.i(TAG, "y_offsex : " + y_offset);
    }
    
	public float getXOffset(){
		return x_offset;
	}
	
	public float getYOffset(){
		return y_offset;
	}

}
