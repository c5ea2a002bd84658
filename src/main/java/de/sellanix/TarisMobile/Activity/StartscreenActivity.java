/*
 * Login screen: takes a driver number, checks connectivity and the stored account settings, and
 * signs in through the bound IMobileService on a background thread before moving on to
 * OrderOverviewActivity. A Timer polls network state every two seconds on the main thread and
 * flips internetAvailable, which gates the login button. When the service connects, a driver who
 * is already logged in and has a stored driver number skips the form. Missing SSL keystores are
 * counted into needSSLFiles before login and passed to logIn.
 */
package de.sellanix.TarisMobile.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputFilter;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.sellanix.TarisMobile.Component.MenuActivity;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.DrivernumberInputFilter;
import de.sellanix.TarisMobile.IMobileService;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class StartscreenActivity extends MenuActivity
{
	EditText drvID;
	private Button btnLogin;
	private String version;
	/**
	 * Bit flags passed to logIn: 1 when the private keystore file is missing and 2 when the trust
	 * keystore is missing, so 3 means both are missing.
	 */
	private int needSSLFiles;
	
	private final Handler handler = new Handler();
	private Timer timer = new Timer();
	/**
	 * Starts true; the polling task toggles it only when the observed state differs.
	 */
	private boolean internetAvailable = true;
	
	private ConnectivityManager cm;

	private TimerTask newTimerTask()
	{
		return new TimerTask() 
		{
            @Override
            public void run() 
            {
            	handler.post(new Runnable() 
            	{
                    public void run() 
                    {
                    	try
                    	{
							// cm is null until the catch below first assigns it, and
							// getActiveNetworkInfo() returns null when no network is active; both
							// cases throw here and are handled in the catch.
							if(cm.getActiveNetworkInfo().isConnectedOrConnecting()!=internetAvailable)
									SwitchInternetStatus();
                    	}
                    	catch(Exception e)
                    	{
                    		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    		// With no active network the status can only move from available to
                    		// unavailable, so it is switched only while internetAvailable is still
                    		// true.
                    		if(cm.getActiveNetworkInfo() == null && internetAvailable)
								SwitchInternetStatus();
                    	}
                    }
            	});
            }
        };
	}

	public void SwitchInternetStatus()
	{
		internetAvailable = !internetAvailable;
		SwitchInternetStatus(internetAvailable);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		mservice = IMobileService.Stub.asInterface(service);
		
		String strDriverNum=prefs.getString(res.getString(R.string.Preferences_DriverIDPref), "");
		boolean isloggedin=false;

		if(mservice!=null)
		{
			try
			{
				// A RemoteException is ignored and leaves isloggedin false, so the start screen
				// stays visible.
				isloggedin=mservice.IsLoggedIn();
				//display size
				Display display = getWindowManager().getDefaultDisplay();
				mservice.setDisplaySize(display.getWidth(), display.getHeight());
			} 
			catch (RemoteException e){} 
		}
		
		if(!Utils.emptyStr(strDriverNum) && isloggedin) 
			redirectToOrderoverview();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_startscreen);
		internetWarningLayout = (LinearLayout) findViewById(R.id.StartScreenInternetLayout);

		drvID = (EditText) findViewById(R.id.DriverIdEditText);
		drvID.setText("");
		drvID.setFilters(new InputFilter[]{new DrivernumberInputFilter()});
		btnLogin = (Button) findViewById(R.id.LoginButton);
		
		try
		{
		    // The field's timer is cancelled and purged before it is replaced, so an earlier
		    // polling task does not keep running; the new task runs first after 300 ms, then every
		    // 2000 ms.
		    timer.cancel();
		    timer.purge();
	        timer = new Timer();	
	        timer.schedule(newTimerTask(), 300, 2000);
		}
	    catch (IllegalStateException exception){}

		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView BuildNoTextView = (TextView) findViewById(R.id.BuildNoTextView);
			BuildNoTextView.setText(version);
		}
		catch(PackageManager.NameNotFoundException e){}
		
		btnLogin.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				if(!internetAvailable)
				{
					ShowAlert(R.string.StartScreen_NoInternet, v);
				}
				else if(Utils.emptyStr(drvID.getText().toString()))
				{
					ShowAlert(R.string.StartScreen_EmptyNumber, v);
				}
				else
				{
					Log.i("Startactivity","Login: " +  prefs.getString(res.getString(R.string.Preferences_UntIDPref), ""));
									
					// Login needs both the company number and password preferences to be
					// non-empty; otherwise the StartScreen_EmptyLogin alert is shown.
					if (!(prefs.getString(res.getString(R.string.Preferences_UntIDPref), "").equals("")) 
					&& 	!(prefs.getString(res.getString(R.string.Preferences_PasswordPref), "").equals("")))
					{
						needSSLFiles=0;
						if(prefs.getBoolean(res.getString(R.string.Preferences_SSLEnabledPref), false))
						{
							// If the company number no longer matches the one stored under the SSL
							// preference, both keystores in the app's files directory are deleted,
							// which makes needSSLFiles 3 below.
							File path=getApplicationContext().getFilesDir();
							//Wenn sich	Unternehmensnummer geändert wurde, lösche Keystores
							if(!prefs.getString(res.getString(R.string.Preferences_UntIDPref), "").equals(prefs.getString(res.getString(R.string.Preferences_SSLMPCIDPref), "")))
							{
								new File(path,"MPCPrivateKeystore.bks").delete();
								new File(path,"MPCTrustKeystore.bks").delete();
							}

							if(!new File(path,"MPCPrivateKeystore.bks").exists())
								needSSLFiles+=1;
							if(!new File(path,"MPCTrustKeystore.bks").exists())
								needSSLFiles+=2;
						}
						
						progressDialog = ProgressDialog.show(StartscreenActivity.this, "", "Anmeldung läuft..." +(needSSLFiles>0 ? "\n\nSSL- Dateien werden geladen...":""));
						// Disabling the button blocks a second login thread while this one runs;
						// it is re-enabled when the thread ends, whether or not login succeeded.
						btnLogin.setClickable(false);
						
						new Thread()
						{
							@Override
							public void run() 
							{
								startService(serviceIntent);
								boolean bLogedIn=false;
								// commit() writes the driver number synchronously, before logIn is
								// called.
								prefs.edit().putString(res.getString(R.string.Preferences_DriverIDPref), 
										  								drvID.getText().toString()).commit();								
								try 
								{
									Log.i("Startscreen", "Calling Login");
									// Any exception, including a null mservice when the service is
									// not yet bound, is logged and leaves bLogedIn false.
									bLogedIn = mservice.logIn(drvID.getText().toString(), version, needSSLFiles);
									Log.i("Startscreen", "Returned Login");
								}
								catch (Exception e) 
								{
									Log.e("StartscreenActivity", "", e);
								}
							
								if(bLogedIn)
								{
									try 
									{
										// The dParameter file is requested only after a successful
										// login; a failure there is logged and the redirect still
										// happens.
										mservice.downloadFile("1.0.4", "dParameter", 4096, 0);
									} 
									catch (RemoteException e) 
									{
										Log.e("StartscreenActivity", "", e);
									}
									redirectToOrderoverview();
								}
								if(progressDialog.isShowing()) 
									progressDialog.dismiss();
								btnLogin.setClickable(true);
							}
						}.start();
					}
					else
						ShowAlert(R.string.StartScreen_EmptyLogin, v);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// When not logged in, back tears everything down: it removes the status notification,
		// stops and unbinds the service, and ends the process. Any exception, such as one from a
		// service that is not yet bound, is caught, and the press then has no effect.
		try
		{
			if(!mservice.IsLoggedIn())
			{
				mservice.DeleteStatusNotification();
				stopService(serviceIntent);
				unbindService(mServiceConnection);
				System.exit(0);
			}
			else
				super.onBackPressed();
		}
		catch (Exception e){}
	}
	
	void ShowAlert(int msg, View v)
	{
		AlertDialog.Builder alert_box = new AlertDialog.Builder(v.getContext());
		alert_box.setMessage(msg).setCancelable(false).setPositiveButton(R.string.StartScreen_Okay, null);
		alert_box.show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		btnLogin.setClickable(true);
		// Stops the connectivity polling, which would otherwise outlive this screen.
		timer.cancel();
	}

	/**
	 * Stops the polling timer and drops the service binding before switching to
	 * OrderOverviewActivity and finishing this screen; an unbind that throws, for example when
	 * already unbound, is ignored.
	 */
	private void redirectToOrderoverview()
	{
		try
		{
		    timer.cancel();
		    timer.purge();
		}
	    catch (IllegalStateException exception){}
		try
		{
			unbindService(mServiceConnection);
		}
		catch(Exception e){}
		overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
		startActivity(new Intent(this, OrderOverviewActivity.class));
		overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
		finish();
		overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
	}

	@Override
	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu)
	{
		inflater.inflate(R.layout.menu_preferences, menu);
	}
	
	@Override
	protected boolean slideUp() 	{ return false; }
	@Override
	protected boolean slideDown() 	{ return false; }
	@Override
	protected boolean slideLeft() 	{ return false; }
	@Override
	protected boolean slideRight() 	{ return false; }
}
