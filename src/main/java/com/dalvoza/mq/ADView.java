/*
 * Shows an advertising strip made of a news button above a flipper that rotates banner frames, and
 * slides it up or down with animations. Callers set the game id, store type and server prefix,
 * then call run(). run() builds the views, starts ADParser on a URL made from those fields, and
 * moves everything to the hidden start position. The parser's callback posts the item list to
 * handler, which builds one frame per item with add() and calls start() to show either the button
 * alone or the full banner. Every state change goes through pushAD, which plays a vertical
 * TranslateAnimation and then applies the final offset, visibility and enabled flags in its
 * listener.
 */
package com.dalvoza.mq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvoza.mq.ad.bean.Item;
import com.dalvoza.mq.common.Constants;
import com.dalvoza.mq.common.Debug;

import java.io.IOException;
import java.util.ArrayList;

public class ADView extends RelativeLayout {
	private static final String TAG = "ADView";
	
	private Context				mContext;
	/**
	 * Chooses which asset size the news and close buttons load. The attribute constructor sets it
	 * from display width and rotation, and setIconSize can override it any time before run().
	 */
	private int 				mIconSize 		= ICON_MEDIUM;
	private String 				mStoreType 		= "";
	private String 				mGameId 		= "";
	private String 				mOperatorName 	= "";

	/**
	 * Prefixed directly to "ad.xml?..." in parsing() with no separator added, so it must already
	 * end the way the server path needs.
	 */
	private String 				serverIP;
	private String				countryCode;
	private String				deviceId;
	private String				platform;
	
	/**
	 * Read from the android layout attributes in the constructor. The push methods test Top before
	 * Bottom, so a view with both set moves like a top-aligned one.
	 */
	private boolean 			mLayout_alignParentTop;
	private boolean 			mLayout_alignParentBottom;
	private boolean 			mLayout_alignParentLeft;
	private boolean 			mLayout_alignParentRight;

	private ADParser			mADParser;
	
	private ADImageButton		mADNewsButton;
	private ADViewFlipper		mADFlipper;
	private OnClickListener		mADNewOnClick;
	
	/**
	 * Pixel size captured once in the attribute constructor and never re-read after rotation.
	 * add() uses the width as the banner width.
	 */
	private float				mDisplayWidth;
	private float				mDisplayHeight;

	/**
	 * These start from the defaults, but add() overwrites the banner pair for each item, so after
	 * loading they hold the last item's size. init() overwrites the button pair from the button
	 * drawable. Push offsets and touch areas use them.
	 */
	private float				mBannerWidth 	= DEFAULT_BANNER_WIDTH;
	private float				mBannerHeight 	= DEFAULT_BANNER_HEIGHT;
	private float				mButtonWidth 	= DEFAULT_BUTTON_WIDTH;
	private float				mButtonHeight 	= DEFAULT_BUTTON_HEIGHT;
	private float				mBannerScale;
	/**
	 * Size of the close-button drawable, set in add(). It stays 0 until a banner is built, so the
	 * close-button touch area is empty before then.
	 */
	private float				mXButtonWidth	= 0;
	private float				mXButtonHeight	= 0;

	private int					mOrientation;
	/**
	 * Number of banner frames built by handler. start() begins flipping only when there is more
	 * than one.
	 */
	private int					mLoadCompleteBannerCount = 0;

	private boolean				isLoadComplete;
	private boolean				isAutoscale;
	/**
	 * isGone and isHide decide what a click does while the banner is showing. isOnceButton keeps
	 * the news button out of the layout and is true by default.
	 */
	private boolean				isAutoPush;
	private boolean				isGone;
	private boolean				isHide;
	private boolean 			isGoneComplete;
	private boolean 			isOnceButton;
	
	/**
	 * The list last received from the parser. The touch listener looks up store links in it by the
	 * id of the flipper's current frame, so it must stay in the order the frames were added.
	 */
	ArrayList<Item> itemInfo	= null;
	  
	/**
	 * The Handler is bound to the Looper of the thread that constructs the view, so frame building
	 * and start() run there, whichever thread the parser calls back on.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage( Message m )
		{
			Bundle bundle = m.getData();
			
			// The key "itemInfo" must match the one written by the callback in parsing(). A null
			// list throws in the loop below, and the catch only logs it.
			itemInfo = (ArrayList<Item>)bundle.get("itemInfo");
			
			try {
				for( int i=0; i<itemInfo.size(); i++ )
				{
					// If add() throws for one item, the catch ends the loop. Frames added before
					// it stay in the flipper, but the count is not updated and start() is not
					// called.
					FrameLayout fl  =  add( itemInfo.get(i), i );

					fl.setEnabled( true );
					fl.setId( i );
					mADFlipper.addView( fl );
				}

				mLoadCompleteBannerCount = itemInfo.size();
				Debug.i( TAG, "mLoadCompleteBannerCount : " + mLoadCompleteBannerCount );
				// With an empty list nothing is shown: the views stay where pushInit() left them
				// and isLoadComplete stays false.
				if( mLoadCompleteBannerCount==0 ) return;
				
				start();
			} catch( Exception e ) {
				Debug.i( TAG, "e:" + e );
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Stores only the context. It does not create the flipper or button, read the display or set
	 * the flags, so run() and setRollingDuration depend on the AttributeSet constructor.
	 */
	public ADView( Context context ) {
		super( context );
		
		mContext = context;
	}
	
	public ADView( Context context, AttributeSet attrs ) {
		super(context, attrs);
		Debug.STATUS = 1;
		
		mContext 			= context;
		Display display 	= ((WindowManager)mContext.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		mDisplayWidth 		= display.getWidth();
		mDisplayHeight 		= display.getHeight();
		mOrientation 		= display.getOrientation();
		
		// Only the four alignParent names are parsed, from the android namespace. new Boolean
		// gives true only for "true" in any letter case. Any other attribute name, such as
		// layout_width, sets the bottom flag to true.
		int count = attrs.getAttributeCount();
		for( int i=0; i<count; i++ ) {
			String name = attrs.getAttributeName(i);

			if( name.equalsIgnoreCase("layout_alignParentTop") )
				mLayout_alignParentTop = new Boolean(attrs.getAttributeValue ("http://schemas.android.com/apk/res/android",name)).booleanValue();
			else if( name.equalsIgnoreCase("layout_alignParentBottom") )
				mLayout_alignParentBottom = new Boolean(attrs.getAttributeValue ("http://schemas.android.com/apk/res/android",name)).booleanValue();
			else if( name.equalsIgnoreCase("layout_alignParentLeft") )
				mLayout_alignParentLeft = new Boolean(attrs.getAttributeValue ("http://schemas.android.com/apk/res/android",name)).booleanValue();
			else if( name.equalsIgnoreCase("layout_alignParentRight") )
				mLayout_alignParentRight = new Boolean(attrs.getAttributeValue ("http://schemas.android.com/apk/res/android",name)).booleanValue();
			else
				mLayout_alignParentBottom = true;
    	}

		// Portrait uses the thresholds 480 and 320, landscape uses 800 and 480. For example, a
		// 720-pixel-wide portrait display gets ICON_LARGE, while an 800-wide landscape display
		// gets ICON_MEDIUM because 800 is not above 800.
		if( mOrientation==Surface.ROTATION_0 || mOrientation==Surface.ROTATION_180 ) {
			if( mDisplayWidth > 480.0F ) {
				setIconSize( ICON_LARGE );
			} else if( mDisplayWidth > 320.0F ) {
				setIconSize( ICON_MEDIUM );
			} else {
				setIconSize( ICON_SMALL );
			}
		} else if( mOrientation==Surface.ROTATION_90 || mOrientation==Surface.ROTATION_270 ) {
			if( mDisplayWidth > 800.0F ) {
				setIconSize( ICON_LARGE );
			} else if( mDisplayWidth > 480.0F ) {
				setIconSize( ICON_MEDIUM );
			} else {
				setIconSize( ICON_SMALL );
			}
		}
	
		mADFlipper 		= new ADViewFlipper( mContext );
		mADNewsButton 	= new ADImageButton( mContext );
		
		// Fixed ids let init() add a BELOW rule that refers to the button, placing the flipper
		// under it.
		mADNewsButton.setId( 100 );
		mADFlipper.setId( 101 );
		
		isLoadComplete 	= false;

		isAutoscale 	= false;
		isAutoPush 		= false;
		isGone 			= false;
		isHide 			= false;
		isGoneComplete  = false;
		isOnceButton    = true;
		
		setOnTouchListener( touchListener );
	}
	
	/**
	 * The order matters. init() adds the views and sets the button size, parsing() starts the
	 * load, and pushInit() offsets the views using the heights set at that moment.
	 */
	public void run() {
		init();
		parsing( mGameId, mStoreType );
		pushInit();
	}
	
	private void init() {
		isLoadComplete = false;
		
		// While the banner is visible, a click removes the whole strip if gone is set, slides
		// everything away if hide is set, and otherwise retracts only the banner, leaving the
		// button. While the banner is hidden, a click brings it in.
		mADNewOnClick = new OnClickListener() {
			public void onClick( View v ) {
				if( mADFlipper.getVisibility()==View.VISIBLE ) {
					if( isGone ) 
						pushGone();
					else if( isHide ) 
						pushHide();
					else
						pushOut();
				} else {
					pushIn();
				}
			}
		};
		
        // With true, the in animation slides frames in from the left and the out animation slides
        // them out to the right. Both durations come from the flipper.
        Animation aniIn  = AnimationUtils.makeInAnimation( mContext, true );
        Animation aniOut = AnimationUtils.makeOutAnimation( mContext, true );
		mADFlipper.setInAnimation( aniIn );
		mADFlipper.setOutAnimation( aniOut );
		// The interval is copied from getFlipDuration at this moment, so setRollingDuration only
		// affects it if called before run().
		mADFlipper.setFlipInterval( mADFlipper.getFlipDuration() ); 
		mADFlipper.setAnimateFirstView( true );
		aniIn.setDuration( mADFlipper.getInDuration() );
		aniOut.setDuration( mADFlipper.getOutDuration() );
		
		Drawable d;
		try {
			// Unknown icon sizes fall back to the medium asset. If the asset cannot be opened, the
			// IOException is logged and the button keeps the default 160x60 size used for offsets
			// and touch areas.
			switch( getIconSize() ) {
				case ICON_SMALL:
					d = Drawable.createFromStream( getResources().getAssets().open( "button_news_banner_small.png" ), null );
					break;
				case ICON_MEDIUM:
					d = Drawable.createFromStream( getResources().getAssets().open( "button_news_banner_medium.png" ), null );
					break;
				case ICON_LARGE:
					d = Drawable.createFromStream( getResources().getAssets().open( "button_news_banner_large.png" ), null );
					break;
				default:// Middle
					d = Drawable.createFromStream( getResources().getAssets().open( "button_news_banner_medium.png" ), null );
					break;
			}
			
			mButtonWidth = d.getIntrinsicWidth();
			mButtonHeight = d.getIntrinsicHeight();
			
			mADNewsButton.setBackgroundDrawable( d );
		} catch(IOException e ) {
			e.printStackTrace();
		}
		mADNewsButton.setAdjustViewBounds( true );
		mADNewsButton.setScaleType( ImageView.ScaleType.FIT_XY );
		mADNewsButton.setOnClickListener( mADNewOnClick );
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		mADNewsButton.setLayoutParams( rParams );
		

		addView( mADFlipper );
		
		// With isOnceButton true, the button is not added, but its size still drives the offsets
		// and the touch areas.
		if( !isOnceButton() )
			addView( mADNewsButton );
		
		// The cast holds because addView without params gave the flipper RelativeLayout params.
		RelativeLayout.LayoutParams lParams = (LayoutParams)mADFlipper.getLayoutParams();
		lParams.addRule( RelativeLayout.BELOW, mADNewsButton.getId() );
		mADFlipper.setLayoutParams( lParams );
	}
	
	private void parsing( String game_id, String store_id ) {
		// The callback wraps the list in a Bundle and posts it to handler, so all view work
		// happens on the handler's thread.
		ADParser.Callback cb = new ADParser.Callback() {
			public void completed( ArrayList<Item> list ) {
				Message msg    = handler.obtainMessage();
				Bundle bundle  = new Bundle();
				  
				bundle.putParcelableArrayList( "itemInfo", list );
				  
				msg.setData( bundle );
				handler.sendMessage( msg );
			}
		};

		mADParser = new ADParser();
		mADParser.setCompleted( cb );
		
		// The URL is stored in a shared static field, and its values are concatenated without URL
		// encoding. For example, gid 7 and store g give a URL ending in "ad.xml?gid=7&store=g".
		Constants.adxml = serverIP + "ad.xml?gid=" + game_id + "&store=" + store_id;
		mADParser.run( mContext, Constants.adxml );
	}
	
	/**
	 * With auto-push on, the full banner slides in at once. Otherwise only the news button appears
	 * and waits for a tap.
	 */
	private void start() {
		isLoadComplete = true;
		
		if( isAutoPush )
			pushIn();
		else 
			pushReady();
		
		if( mLoadCompleteBannerCount > 1 )
			mADFlipper.startFlipping();
	}
	
	/**
	 * Scales uniformly so the width becomes the target. For example, a 400x100 bitmap scaled to
	 * 800 uses factor 2.0 and becomes 800x200.
	 */
	private Bitmap bitmapScale( Bitmap image, float width )
	{
		Matrix matrix = new Matrix();
		float scaleWidth 		= width / (float)image.getWidth();
		float scaleHeight 		= scaleWidth;
		
		matrix.postScale( scaleWidth, scaleHeight );
		return Bitmap.createBitmap( image, 0, 0, image.getWidth(), image.getHeight(), matrix, false );
	}

	public void hide() {
		pushHide();
	}
	
	public void gone() {
		pushGone();
	}
	
	public void ready() {
		pushReady();
	}
	
	public void in() {
		pushIn();
	}
	
	public void out() {
		pushOut();
	}
	
	private FrameLayout add( Item item, int id )
	throws Exception
	{
		ADImageView imageView = new ADImageView( mContext );
		imageView.setAdjustViewBounds( true );
		imageView.setScaleType( ImageView.ScaleType.FIT_XY );
		imageView.setId(id);

		// Both branches set the banner width to the display width. For example, with a 720 display
		// and a 480x100 bitmap, autoscale gives height 150 and a 720x150 bitmap. Otherwise the
		// computed 150 is capped to the bitmap's own 100 and the bitmap is left as is.
		if( isAutoscale ) {
			mBannerWidth = mDisplayWidth;
			mBannerHeight = mDisplayWidth / (float)item.getBitmap().getWidth() * (float)item.getBitmap().getHeight();
			item.setBitmap( bitmapScale( item.getBitmap(), mDisplayWidth ) );
		} else {
			mBannerWidth = mDisplayWidth;
			mBannerHeight = mDisplayWidth / (float)item.getBitmap().getWidth() * (float)item.getBitmap().getHeight();
			mBannerHeight = mBannerHeight > item.getBitmap().getHeight() ? item.getBitmap().getHeight() : mBannerHeight; 
		}
		
		imageView.setImageBitmap( item.getBitmap() );
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY );
		// Right gravity with 10-pixel margins puts the close button in the frame's top-right
		// corner.
		params.gravity 					= Gravity.RIGHT;
		params.setMargins( 10, 10, 10, 10 );
		
		
		ImageButton xButton = new ImageButton( mContext );
		xButton.setLayoutParams( params );
		Drawable d;
		try {
			switch( getIconSize() ) {
				case ICON_SMALL:
					d = Drawable.createFromStream( getResources().getAssets().open( "button_x_in_banner_small.png" ), null );
					break;
				case ICON_MEDIUM:
					d = Drawable.createFromStream( getResources().getAssets().open( "button_x_in_banner_medium.png" ), null );
					break;
				case ICON_LARGE:
					d = Drawable.createFromStream( getResources().getAssets().open( "button_x_in_banner_large.png" ), null );
					break;
				default:// Middle
					d = Drawable.createFromStream( getResources().getAssets().open( "button_x_in_banner_medium.png" ), null );
					break;
			}
			
			xButton.setBackgroundDrawable( d );
			
			mXButtonWidth  = d.getIntrinsicWidth();
			mXButtonHeight = d.getIntrinsicHeight();
		} catch(IOException e ) { 
			e.printStackTrace();
		}
		// The close button shares the news button's listener, so it closes or opens the strip
		// exactly as a news-button click would.
		xButton.setOnClickListener( mADNewOnClick );
		
		FrameLayout frameLayout = new FrameLayout( mContext );
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY );
		frameLayoutParams.gravity = Gravity.CENTER;
		frameLayout.setLayoutParams( frameLayoutParams );
		
		frameLayout.addView( imageView );
		frameLayout.addView( xButton );
		
		return frameLayout;
	}
	
	/**
	 * A zero-duration push to the fully hidden offset: up for top alignment, down otherwise. With
	 * the default heights that is 150+60 = 210 pixels.
	 */
	private void pushInit() {
		mADNewsButton.setVisibility( View.GONE );
		mADFlipper.setVisibility( View.GONE );
		
		if( mLayout_alignParentTop ) {
			pushAD( PUSH_TYPE_INIT,			0, 0.0F, 0.0F, -mBannerHeight-mButtonHeight, -mBannerHeight-mButtonHeight, 0 );
		} else if( mLayout_alignParentBottom ) {
			pushAD( PUSH_TYPE_INIT, 		0, 0.0F, 0.0F, mBannerHeight+mButtonHeight, mBannerHeight+mButtonHeight, 0 );
		} else {
			pushAD( PUSH_TYPE_INIT,	 		0, 0.0F, 0.0F, mBannerHeight+mButtonHeight, mBannerHeight+mButtonHeight, 0 );
		}
	}
	
	/**
	 * For top or bottom alignment, the button slides in from one button-height away and ends with
	 * no offset. In the remaining case the end offset is the banner height.
	 */
	private void pushReady() {
		mADNewsButton.setVisibility( View.VISIBLE );
		mADFlipper.setVisibility( View.GONE );
		
		if( mLayout_alignParentTop ) {
			pushAD( PUSH_TYPE_READY,		0, 0.0F, 0.0F, -mButtonHeight, 0.0F, mADFlipper.getInDuration() );
		} else if( mLayout_alignParentBottom ) {
			pushAD( PUSH_TYPE_READY,		0, 0.0F, 0.0F, mButtonHeight, 0.0F, mADFlipper.getInDuration() );
		} else {
			pushAD( PUSH_TYPE_READY,		0, 0.0F, 0.0F, mBannerHeight+mButtonHeight, mBannerHeight, mADFlipper.getInDuration() );
		}
	}
	
	private void pushIn() {
		mADNewsButton.setVisibility( View.VISIBLE );
		mADFlipper.setVisibility( View.VISIBLE );
		
		if( mLayout_alignParentTop ) {
			pushAD( PUSH_TYPE_UP,			0, 0.0F, 0.0F, 0.0F, mBannerHeight, mADFlipper.getInDuration() );
		} else if( mLayout_alignParentBottom ) {
			pushAD( PUSH_TYPE_UP,			0, 0.0F, 0.0F, mBannerHeight, 0.0F, mADFlipper.getInDuration() );
		} else {
			pushAD( PUSH_TYPE_UP,	 		0, 0.0F, 0.0F, mBannerHeight, 0.0F, mADFlipper.getInDuration() );
		}
	}

	private void pushOut() {
		mADNewsButton.setVisibility( View.VISIBLE );
		mADFlipper.setVisibility( View.VISIBLE );
		
		if( mLayout_alignParentTop ) {
			pushAD( PUSH_TYPE_DOWN,  		0, 0.0F, 0.0F, mBannerHeight, 0.0F, mADFlipper.getOutDuration() );
		} else if( mLayout_alignParentBottom ) {
			pushAD( PUSH_TYPE_DOWN, 		0, 0.0F, 0.0F, 0.0F, mBannerHeight, mADFlipper.getOutDuration() );
		} else {
			pushAD( PUSH_TYPE_DOWN,	 		0, 0.0F, 0.0F, 0.0F, mBannerHeight, mADFlipper.getOutDuration() );
		}
	}
	
	private void pushGone() {
		mADNewsButton.setVisibility( View.VISIBLE );
		mADFlipper.setVisibility( View.VISIBLE );
		
		if( mLayout_alignParentTop ) {
			pushAD( PUSH_TYPE_GONE,	 		0, 0.0F, 0.0F, mBannerHeight+mButtonHeight, 0.0F, mADFlipper.getOutDuration() );
		} else if( mLayout_alignParentBottom ) {
			pushAD( PUSH_TYPE_GONE,	 		0, 0.0F, 0.0F, 0.0F, mBannerHeight+mButtonHeight, mADFlipper.getOutDuration() );
		} else {
			pushAD( PUSH_TYPE_GONE,	 		0, 0.0F, 0.0F, 0.0F, mBannerHeight+mButtonHeight, mADFlipper.getOutDuration() );
		}
		
		isGoneComplete = true;
	}
	
	private void pushHide() {
		mADNewsButton.setVisibility( View.VISIBLE );
		mADFlipper.setVisibility( View.VISIBLE );
		
		if( mLayout_alignParentTop ) {
			pushAD( PUSH_TYPE_HIDE,	 		0, 0.0F, 0.0F, -mBannerHeight-mButtonHeight, -mBannerHeight-mButtonHeight, 0 );
		} else if( mLayout_alignParentBottom ) {
			pushAD( PUSH_TYPE_HIDE,	 		0, 0.0F, 0.0F, mBannerHeight+mButtonHeight,  mBannerHeight+mButtonHeight,  0 );
		} else {
			pushAD( PUSH_TYPE_HIDE, 		0, 0.0F, 0.0F, mBannerHeight+mButtonHeight, mBannerHeight+mButtonHeight, 0 );
		}
	}
	
	/**
	 * All the shown callers pass 0 for both X values, so every push is vertical only. The listener
	 * applies toYDelta with offsetTopAndBottom, which shifts from the current position, so each
	 * push adds to the offsets left by earlier pushes.
	 */
	private void pushAD( final int pushType, int pushAni, float fromXDelta, float toXDelta, float fromYDelta, final float toYDelta, int duration ) {
		TranslateAnimation tAnim = new TranslateAnimation( fromXDelta, toXDelta, fromYDelta, toYDelta );
		
		// Set Duration
		tAnim.setDuration( duration );
		// Without fill-after, the view snaps back to its layout position when the animation ends.
		// The listener then applies toYDelta as a real offset so the strip stays where the
		// animation stopped.
		tAnim.setFillAfter( false );
		
		// Final offsets and states once the push completes
		switch( pushType ) {
			case PUSH_TYPE_INIT:
				tAnim.setAnimationListener( new AnimationListener() {
					public void onAnimationEnd( Animation animation ) {
						mADNewsButton.offsetTopAndBottom( (int)toYDelta );
						mADFlipper.offsetTopAndBottom( (int)toYDelta );
						mADNewsButton.setVisibility( View.GONE );
						mADFlipper.setVisibility( View.GONE );
					}

					public void onAnimationRepeat( Animation animation ) {}

					// Both views are disabled while moving so clicks during the animation are
					// ignored. Each end callback re-enables what the new state allows.
					public void onAnimationStart( Animation animation ) {
						mADNewsButton.setEnabled( false );
						mADFlipper.setEnabled( false );
					} 
				});
				break;
			case PUSH_TYPE_READY:
				tAnim.setAnimationListener( new AnimationListener() {
					public void onAnimationEnd( Animation animation ) {
						mADNewsButton.offsetTopAndBottom( (int)toYDelta );
						mADFlipper.offsetTopAndBottom( (int)toYDelta );
						mADNewsButton.setEnabled( true );
						mADFlipper.setEnabled( false );
						mADFlipper.setVisibility( View.GONE );
					}

					public void onAnimationRepeat( Animation animation ) {}

					public void onAnimationStart( Animation animation ) {
						mADNewsButton.setEnabled( false );
						mADFlipper.setEnabled( false );
					} 
				});
				break;
			case PUSH_TYPE_UP:
				tAnim.setAnimationListener( new AnimationListener() {
					public void onAnimationEnd( Animation animation ) {
						mADNewsButton.offsetTopAndBottom( (int)toYDelta );
						mADFlipper.offsetTopAndBottom( (int)toYDelta );
						mADNewsButton.setEnabled( true );
						mADFlipper.setEnabled( true );
					}

					public void onAnimationRepeat( Animation animation ) {}

					public void onAnimationStart( Animation animation ) {
						mADNewsButton.setEnabled( false );
						mADFlipper.setEnabled( false );
					} 
				});
				break;
			case PUSH_TYPE_DOWN:
				tAnim.setAnimationListener( new AnimationListener() {
					public void onAnimationEnd( Animation animation ) {
						mADNewsButton.offsetTopAndBottom( (int)toYDelta );
						mADFlipper.offsetTopAndBottom( (int)toYDelta );
						mADNewsButton.setEnabled( true );
						mADFlipper.setEnabled( false );
						mADFlipper.setVisibility( View.GONE );
					}

					public void onAnimationRepeat( Animation animation ) {}

					public void onAnimationStart( Animation animation ) {
						mADNewsButton.setEnabled( false );
						mADFlipper.setEnabled( false );
					} 
				});				
				break;
			case PUSH_TYPE_HIDE:
				tAnim.setAnimationListener( new AnimationListener() {
					public void onAnimationEnd( Animation animation ) {
						mADNewsButton.offsetTopAndBottom( (int)toYDelta );
						mADFlipper.offsetTopAndBottom( (int)toYDelta );
						mADNewsButton.setVisibility( View.GONE );
						mADFlipper.setVisibility( View.GONE );
					}

					public void onAnimationRepeat( Animation animation ) {}

					public void onAnimationStart( Animation animation ) {
						mADNewsButton.setEnabled( false );
						mADFlipper.setEnabled( false );
					} 
				});
				break;
			case PUSH_TYPE_GONE:
				tAnim.setAnimationListener( new AnimationListener() {
					public void onAnimationEnd( Animation animation ) {
						mADNewsButton.offsetTopAndBottom( (int)toYDelta );
						mADFlipper.offsetTopAndBottom( (int)toYDelta );
						mADNewsButton.setVisibility( View.GONE );
						mADFlipper.setVisibility( View.GONE );
						Log.d( TAG, "remove ADView" );
						// After a gone push, the button and flipper are no longer children of this
						// layout. Calling run() again adds them back through init().
						removeAllViews();
					}

					public void onAnimationRepeat( Animation animation ) {}

					public void onAnimationStart( Animation animation ) {
						mADNewsButton.setEnabled( false );
						mADFlipper.setEnabled( false );
					} 
				});
				break;				
		}
		
		// Easing
		switch( pushType ) {
			case PUSH_TYPE_READY:
				tAnim.setInterpolator( AnimationUtils.loadInterpolator( mContext, android.R.anim.accelerate_interpolator ) );
				break;
			default:	
				tAnim.setInterpolator( AnimationUtils.loadInterpolator( mContext, android.R.anim.anticipate_overshoot_interpolator ) );
				break;
		}
		
		// Start Animation
		startAnimation( tAnim );
	}

	public boolean isLoadComplete()
	{
		return isLoadComplete;
	}
	
	public String getGameId() {
		return mGameId;
	}

	public void setGameId( String gameId ) {
		this.mGameId = gameId;
	}

	public String getStoreType() {
		return mStoreType;
	}

	public void setStoreType( String storeType ) {
		this.mStoreType = storeType;
	}
	
	public boolean isOnceButton() {
		return isOnceButton;
	}

	public void setOnceButton(boolean isOnceButton) {
		this.isOnceButton = isOnceButton;
	}

	public void setIconSize( int iconSize ) {
		mIconSize = iconSize;
	}
	
	public int getIconSize() {
		return mIconSize;
	}
	
	/**
	 * Calls into the flipper, which exists only after the attribute constructor has run.
	 */
	public void setRollingDuration( int time ) {
		mADFlipper.setFlipDuration( time );
	}
	
	public void setAutoscale( boolean auto ) {
		isAutoscale = auto;
	}
	
	public void setAutoPush( boolean pushIn ) {
		isAutoPush = pushIn;
	}
	
	public void setGone( boolean gone ) {
		isGone = gone;
	}
	
	public boolean isGoneComplete() {
		return isGoneComplete;
	}
	
	public void setHide( boolean hide ) {
		isHide = hide;
	}
	
	public void setServerIP( String serverIP ) {
		this.serverIP = serverIP;
	}

	public String getServerIP() {
		return this.serverIP;
	}
	
	public void setCountryCode( String countryCode ) {
		this.countryCode = countryCode;
	}

	public void setDeviceId( String deviceId ) {
		this.deviceId = deviceId;
	}

	public void setPlatform( String platform ) {
		this.platform = platform;
	}
	
	public String getCountryCode() {
		return this.countryCode;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public String getPlatform() {
		return this.platform;
	}
	
	/**
	 * Coordinates are relative to this layout. The news button area is x in (0, buttonWidth) and y
	 * in (0, buttonHeight). The close area is the last mXButtonWidth pixels of the banner width,
	 * just below the button. For example, with a 160x60 button, a 40x40 close drawable and a 720
	 * banner, the close area is x in (680,720) and y in (60,100).
	 */
	OnTouchListener touchListener = new OnTouchListener() {
		public boolean onTouch( View v, MotionEvent event ) {
			// The current frame is fetched before the action check. If the flipper has no frames
			// it is null, which matters only in the banner-link branch.
			FrameLayout fl = (FrameLayout)mADFlipper.getCurrentView();
			boolean eventConsumed = false;
			
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				eventConsumed = true;
				
				if( event.getY() > 0 && event.getY() < mButtonHeight && event.getX() > 0 && event.getX() < mButtonWidth ) {
					if( mADFlipper.getVisibility() == View.GONE ) 
						pushIn();
					else 
						pushOut();
				} else if(event.getY() > mButtonHeight && event.getY() < mButtonHeight + mXButtonHeight 
						&& event.getX() > mBannerWidth - mXButtonWidth && event.getX() < mBannerWidth) {
					if( mADFlipper.getVisibility() == View.GONE ) 
						pushIn();
					else
						pushOut();
				}
				else if( mADFlipper.getVisibility() == View.VISIBLE ) {
					// This assumes each banner frame's id equals its index in itemInfo, which the
					// handler sets with fl.setId(i). Only a banner that shows opens its link.
					String storeLink = itemInfo.get( fl.getId() ).getStoreLink();
					
					Debug.i( TAG, "storeLink:" + storeLink );				
					
					// A frame whose item has no store link ignores the tap. Otherwise ACTION_VIEW
					// opens the link through mContext.
					if( storeLink!=null ) {
						Intent marketLaunch = new Intent( Intent.ACTION_VIEW );
						marketLaunch.setData( Uri.parse(storeLink) );
						mContext.startActivity(marketLaunch);
					}
				}
			}
			
			// Only ACTION_DOWN is consumed. Every other action returns false.
			return eventConsumed;
		}
	};	
	
	/**
	 * These are matched by the asset switches in init() and add().
	 */
	public static final int ICON_SMALL				= 0;
	public static final int ICON_MEDIUM				= 1;
	public static final int ICON_LARGE				= 2;
	
	/**
	 * These are static and not final, so changing them affects only views constructed afterwards,
	 * because the instance fields copy them at construction.
	 */
	public static int DEFAULT_BANNER_WIDTH			= 800;
	public static int DEFAULT_BANNER_HEIGHT			= 150;
	public static int DEFAULT_BUTTON_HEIGHT 		= 60;
	public static int DEFAULT_BUTTON_WIDTH 			= 160;

	public static final int TOP						= 0x00000001;
	public static final int BOTTOM					= 0x00000010;
	public static final int LEFT					= 0x00000100;
	public static final int RIGHT					= 0x00001000;
	
	/**
	 * Selects the end listener and the interpolator in pushAD.
	 */
	public static final int PUSH_TYPE_INIT			= 0;
	public static final int PUSH_TYPE_READY			= 1;
	public static final int PUSH_TYPE_UP			= 2;
	public static final int PUSH_TYPE_DOWN			= 3;
	public static final int PUSH_TYPE_HIDE 			= 4;
	public static final int PUSH_TYPE_GONE         	= 5;
}
