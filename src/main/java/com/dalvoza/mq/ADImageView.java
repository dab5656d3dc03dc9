/*
 * An ImageView that stores an x and y offset through setOffset, exposes them through two getters
 * and logs each change. It also implements OnTouchListener with a handler that only logs. Its hit
 * rectangle is ImageView's own, with the bottom edge logged.
 */
package com.dalvoza.mq;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvoza.mq.common.Debug;

public class ADImageView extends ImageView implements View.OnTouchListener {

    public static final String TAG = "ADImageView";
    
	private float x_offset = 0;
	private float y_offset = 0;
	

    /************************************************************
     * Constructor and Override Method
     ************************************************************/

	public ADImageView(Context context) {
		super(context);
	}

	@Override
	public void getHitRect(Rect outRect) {
        Debug.i(TAG, "getHitRect(Rect outRect)");
        super.getHitRect(outRect);

        Debug.i(TAG, "bottom :" +outRect.bottom);
	}
	
    /**
     * The offsets are stored as passed, with no checks, and only the two getters below read them.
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

	/**
	 * Returning false marks the touch as not consumed, so it goes on to the view's normal touch
	 * handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		Debug.i(TAG, "onToucn()!!!!!");
        return false;
	}
}
