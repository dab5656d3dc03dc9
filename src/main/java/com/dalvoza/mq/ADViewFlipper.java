/*
 * A ViewFlipper that stores x and y offsets, like the other ad views, and four durations: flip,
 * in, out and push. Each duration starts from a public constant and can be changed per instance
 * through its setter.
 */
package com.dalvoza.mq;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ViewFlipper;

import com.dalvoza.mq.common.Debug;

public class ADViewFlipper extends ViewFlipper {

	/**
	 * Default values copied into the instance fields below, so changing an instance through a
	 * setter leaves these constants unchanged.
	 */
	public static final int FLIP_DURATION = 5000;
	public static final int OUT_DURATION = 500;
	public static final int IN_DURATION = 500;
	public static final int PUSH_DURATION = 500;
	
    public static final String TAG = "ADViewFlipper";
    
	private float x_offset = 0;
	private float y_offset = 0;

	private int pushDuration = PUSH_DURATION;
	private int flipDuration = FLIP_DURATION;
	private int inDuration = IN_DURATION;
	private int outDuration = OUT_DURATION;
	
	/************************************************************
     * Constructor and Override Method
     ************************************************************/
	public ADViewFlipper(Context context) {
		super(context);
	}

	/**
	 * The superclass rectangle is computed into a local Rect, while the logged bottom is read from
	 * outRect.
	 */
	@Override
	public void getHitRect(Rect outRect) {
        Rect curr = new Rect();
        super.getHitRect(curr);
        Debug.i(TAG, "bottom : " +outRect.bottom);
	}
	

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
	

	public int getFlipDuration() {
		return flipDuration;
	}

	/**
	 * The parameter rollingDuration sets flipDuration. Any int is accepted, including zero or
	 * negative values.
	 */
	public void setFlipDuration(int rollingDuration) {
		this.flipDuration = rollingDuration;
	}

	public int getInDuration() {
		return inDuration;
	}

	public void setInDuration(int inDuration) {
		this.inDuration = inDuration;
	}

	public int getOutDuration() {
		return outDuration;
	}

	public void setOutDuration(int outDuration) {
		this.outDuration = outDuration;
	}

	public int getPushDuration() {
		return pushDuration;
	}

	public void setPushDuration(int pushDuration) {
		this.pushDuration = pushDuration;
	}

}
