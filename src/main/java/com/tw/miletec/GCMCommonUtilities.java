package com.tw.miletec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tw.RLog;

public final class GCMCommonUtilities {

   
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 	// 구글에서 할당받은 발송자 id
    static final String SERVER_URL = "";
    static final String TAG = "GCMDemo";
    public static String GCMREGID = "";
    
    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.us.ragnarok.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers registered for DISPLAY_MESSAGE_ACTION get the text in the EXTRA_MESSAGE extra.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
    static AlertDialog createDialog(Context ctx, String title, String msg) {
    	
    	AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
        ab.setTitle(title);
        ab.setMessage(msg);
        // The dialog cannot be cancelled, so only the positive button closes it; that button just
        // dismisses and does nothing else.
        ab.setCancelable(false);
        ab.setIcon(ctx.getResources().getDrawable(R.drawable.icon));
        ab.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
        return ab.create();
    }
    
    /**
     * 뱃지처리 
     */
    static void addBadge(Context ctx, int cnt){
		
		RLog.d(TAG, "count : " + cnt);
		// Launcher badge broadcast; the package and class extras tell the launcher which icon gets
		// the count, so they must match the app's launcher entry.
		Intent cntInt = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		
		cntInt.putExtra("badge_count", cnt);
		cntInt.putExtra("badge_count_package_name", ctx.getPackageName());
		cntInt.putExtra("badge_count_class_name", Application.class.getName());	
		
		ctx.sendBroadcast(cntInt);
		
	}
}
