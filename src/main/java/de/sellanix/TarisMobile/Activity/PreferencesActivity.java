/*
 * Shows the app's preference screen behind a password dialog and keeps a binding to MobileService
 * while the activity lives. onCreate loads the preference entries, starts the bind, then shows a
 * modal dialog at once. The preferences stay open only if the entered text matches a fixed string;
 * a wrong entry or Cancel finishes the activity, and onDestroy releases the binding.
 */
package de.sellanix.TarisMobile.Activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.IMobileService;
import de.sellanix.TarisMobile.R;

public class PreferencesActivity extends PreferenceActivity 
{
	/**
	 * Set from the binder when the service connects and reset to null on disconnect; it stays null
	 * until the asynchronous bind completes.
	 */
	IMobileService mservice;
	private ServiceConnection mServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.layout.preferences);
		
		mservice=null;
		mServiceConnection = new ServiceConnection() 
		{
		    public void onServiceDisconnected(ComponentName name) 
		    {
	    		mservice = null;
		    }
		    public void onServiceConnected(ComponentName name, IBinder service) 
		    {
		    	mservice = IMobileService.Stub.asInterface(service);
		    	Log.i("Prefs", "Service Bound");
		    }
		};
		// The explicit package and class name target MobileService directly, and BIND_AUTO_CREATE
		// starts the service if it is not already running.
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("de.sellanix.TarisMobile", "de.sellanix.TarisMobile.MobileService");   
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Custom Dialog, Zurück-Taste wird ignoriert
		final Dialog d = new Dialog(this)
		{
			// Swallowing back keeps the dialog open, so it can only be left through one of its two
			// buttons.
			public void onBackPressed()
			{
				return;
			}
		};
		d.setTitle("Passwort");
		d.setContentView(R.layout.preferences_dialog_password);
		TextView txtPassword = (TextView) d.findViewById(R.id.SettingsLoginPasswordEditText);
		Button btnOkay = (Button) d.findViewById(R.id.SettingsLoginLoginButton);
		btnOkay.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				String passwd=txtPassword.getText().toString();
				Log.i("Protect", "Password entered");

				if (d.isShowing()) 
		            d.dismiss();
				// The dialog is dismissed first in both cases; only a mismatch also finishes the
				// activity, which returns the user to the previous screen.
				if(passwd.equals("al377")==false)
					finish();
			}
		});
		Button btnAbbruch = (Button) d.findViewById(R.id.SettingsLoginCanelButton);
		btnAbbruch.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (d.isShowing()) 
		            d.dismiss();
    			PreferencesActivity.this.finish();
			}
		});
		d.show();
	}


	@Override
	protected void onDestroy()
	{
		if(mServiceConnection!=null)
			unbindService(mServiceConnection);
		super.onDestroy();
	}
}
