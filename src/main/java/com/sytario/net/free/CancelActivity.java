/*
 * Confirmation screen for stopping the download running in DownloadAllAsync.loader: the yes button
 * cancels it and closes, the no button only closes. The static activity field points at the most
 * recently created instance.
 */
package com.sytario.net.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CancelActivity extends Activity {

    public static Activity activity;
            
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel);
		activity = this;
		
        Button btn_yes = (Button) findViewById(R.id.cancel_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	// cancel(true) also interrupts the task's thread if it is already running.
            	DownloadAllAsync.loader.cancel(true);
            	activity.finish();
            }
        });
        
        Button btn_no = (Button) findViewById(R.id.cancel_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	activity.finish();
            }
        });
	}	
}
