/*
 * An Activity that sets up an ADView from the gui layout and starts it. Buttons in the layout call
 * its ready, in, out, hide and gone methods, and two more buttons show a toast each. It sets the
 * server URL, game id, store type and display flags before calling run.
 */
package com.dalvoza.mq;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class AdSample extends Activity {

	private ADView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gui);
		
		// The layout must hold an ADView with id adview, or the cast or the calls below fail.
		adView = (ADView) findViewById(R.id.adview);
		// The server address comes from a string resource, so it can change without editing code.
		adView.setServerIP(getString(R.string.ad_server_url));
		adView.setGameId("YOUR_GAME_ID");
		adView.setStoreType("google");
		
        // Every option is set before run() is called on the next lines.
        adView.setAutoscale(true); 
		adView.setOnceButton(true);
		adView.setAutoPush(true);
		
		adView.setGone(false);
		adView.setHide(false);
		
		adView.run();
		
		Button btn_ready = (Button) findViewById(R.id.btn_ready);
		btn_ready.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each of these handlers forwards a click to one ADView method and does nothing
				// else.
				adView.ready();
				
				
			}
		});

		Button btn_in = (Button) findViewById(R.id.btn_in);
		btn_in.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				adView.in();
				
			}
		});
		
		
		
		Button btn_out = (Button) findViewById(R.id.btn_out);
		btn_out.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				adView.out();
				
			}
		});
		
		
		Button btn_hide = (Button) findViewById(R.id.btn_hide);
		btn_hide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				adView.hide();
				
			}
		});
		
		
		Button btn_gone = (Button) findViewById(R.id.btn_gone);
		btn_gone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				adView.gone();
				
			}
		});
		
		Button btn_1 = (Button) findViewById(R.id.btn_1);
		btn_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uses the application context, so the toast does not depend on this Activity's
				// window.
				Toast.makeText(getApplicationContext(), "btn_1", Toast.LENGTH_SHORT).show();
				
			}
		});
		
		
		Button btn_2 = (Button) findViewById(R.id.btn_2);
		btn_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "btn_2", Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}

}
