/*
 * Abstract base screen that plays a sound while it is open and reports trip status through
 * mservice. The sound starts when the service connects and stops in onDestroy, and the back key is
 * disabled. SetTimer counts a StatusButton down once per second and clicks it when the count runs
 * out. The SendState helpers write the status into f, send it, then delete or update the local
 * database copy and close the screen.
 */
package de.sellanix.TarisMobile.Component;

import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import de.sellanix.TarisMobile.DbUtils;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Utils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SoundActivity extends Activity {
	protected Timer timer;
	private Handler handler;
	private StatusButton button;
	private String buttonText;
	private int time;
	/**
	 * Overridden without calling super, so the back key never leaves the screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	protected void SetTimer(StatusButton button, int seconds)
	{
		time = seconds;
		this.button = button;
		buttonText = this.button.getText().toString();
		timer = new Timer();

		handler = new Handler();

    	// Ticks start after 1 ms and repeat every second on the Timer's thread. Each tick posts to
    	// a Handler created in SetTimer, so SetTimer must run on the UI thread. With 3 seconds the
    	// button shows "text 3", "text 2", "text 1", and on that third tick time reaches 0 and
    	// performClick fires.
    	timer.schedule(new TimerTask() {          
    			@Override
    			public void run()
    			{
    				handler.post(new Runnable(){
    					@Override
    					public void run() {
    						SoundActivity.this.button.setText(buttonText +" " + time--);
    						if (time <= 0) 
    						{
    							SoundActivity.this.button.performClick();
        					}
    					}
    				});
    			}
    		},	1,1000);
	}
	@Override
	public void onServiceCallback(int mode) {
	}

	@Override
	protected void onDestroy() {
		// Each cleanup step has its own catch, so an unbound service or a timer that was never
		// started cannot skip the other step or super.onDestroy.
		try
		{
			mservice.stopPlaySound();
		}catch (Exception e){}
		
		try 
		{
			timer.cancel();
			timer.purge();
		} catch (Exception e) {}

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		//starte Sound
		try
		{
			mservice.startPlaySound();
		}catch (RemoteException e){}
	}
	
    /**
     * Returns false when the service could not be reached.
     */
    protected boolean SendState(int status, String stateTxt, String str){
    	
    	// The status is written into f before sending, so the local Fahrt holds it even when
    	// sending fails.
    	if(f!=null)
    		f.Status = status;
    	try {
			mservice.sendStatus(status, stateTxt, Utils.getExtrasForFahrt(f), false);
		} 
		catch (RemoteException e) {
			Log.e(str,e.getLocalizedMessage());
			return false;
		}
    	return true;
    }
    /**
     * The order is send status, delete the local Fahrt, then close the screen. A status that
     * could not be sent keeps the Fahrt.
     */
    protected void SendStateDelete(int status, String stateTxt, View v, String str){
    	if (SendState(status, stateTxt, str)) {
			DbUtils db = new DbUtils(v.getContext());
			db.fahrtDelete(f);
			db.close();
    	}
    	// Runs whether or not the send worked.
    	finish();
    }
    protected void SendStateAendern(int status, String stateTxt, View v, String str){
    	// The send result is ignored, so f, already carrying the new status, is passed to
    	// fahrtAendern either way.
    	SendState(status, stateTxt, str);
		DbUtils db = new DbUtils(v.getContext());
		db.fahrtAendern(f);
		db.close();
    	finish();
    }
}
