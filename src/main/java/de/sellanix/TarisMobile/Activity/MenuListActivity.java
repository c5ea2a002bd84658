/*
 * Shows the menu with message, taxi-stand and logout buttons. The message and taxi-stand buttons
 * are wired only when their preference is exactly "true". A missing preference defaults to an
 * empty string, so those buttons are made invisible but still take space. Each of them opens its
 * screen and closes the menu. Logout shows a progress dialog and calls logOut on the service from
 * a background thread, then stops the service and closes.
 */
package de.sellanix.TarisMobile.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import de.sellanix.TarisMobile.Component.Activity;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.R;

public class MenuListActivity extends Activity {
	/**
	 * Set only by the logout tap and null until then, which onDestroy checks before dismissing it.
	 */
	protected ProgressDialog progressDialog;

	@Override
	public void onServiceCallback(int option) {
	}

	@Override
	protected boolean slideUp() {
		return false;
	}

	@Override
	protected boolean slideDown() {
		return false;
	}

	/**
	 * A left slide is the one gesture handled here: it closes the menu with the leftward animation
	 * and reports the gesture as consumed.
	 */
	@Override
	protected boolean slideLeft() {
		this.finish();
		this.overridePendingTransition(R.anim.slide_in_to_left, R.anim.slide_out_to_left);
		return true;
	}

	@Override
	protected boolean slideRight() {
		return false;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the activity when logout finishes it
		// from the background thread.
		if (progressDialog!=null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_menu);
		this.overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);

		// Message Button
		if (prefs.getString(res.getString(R.string.dParam_MessagesEnabled), "").equals("true")) {
			((Button) findViewById(R.id.MenuMessageButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MenuListActivity.this.startActivity(new Intent(MenuListActivity.this, SendMessageActivity.class));
					// The menu is finished when another screen opens, so leaving that screen does
					// not return here.
					MenuListActivity.this.finish();
				}
			});
		} else {
			((Button) findViewById(R.id.MenuMessageButton)).setVisibility(View.INVISIBLE);
		}

		// Taxistand Button
		if (prefs.getString(res.getString(R.string.dParam_TaxiStandEnabled), "").equals("true")) {
			((Button) findViewById(R.id.MenuTaxiStandsButton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MenuListActivity.this.startActivity(new Intent(MenuListActivity.this, TaxiStandsActivity.class));
					MenuListActivity.this.finish();
				}
			});
		} else {
			((Button) findViewById(R.id.MenuTaxiStandsButton)).setVisibility(View.INVISIBLE);
		}

		((Button) findViewById(R.id.MenuLogoutButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is shown on the UI thread before the blocking service call moves to a
				// worker thread.
				MenuListActivity.this.progressDialog = ProgressDialog.show(MenuListActivity.this, "", "Abmeldung läuft...");
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							// stopService and finish run only when logOut returns without
							// RemoteException.
							MenuListActivity.this.mservice.logOut();
							stopService(serviceIntent);
							MenuListActivity.this.finish();
							MenuListActivity.this.overridePendingTransition(R.anim.slide_in_to_right, R.anim.slide_out_to_right);
						} catch (RemoteException e) {
							Log.e("MenuActivity", "Error while logging out: " + e.getLocalizedMessage());
							// The menu stays, so the driver can retry.
							MenuListActivity.this.progressDialog.dismiss();
						}
					}
				};
				thread.start();
			}
		});
	}
}
