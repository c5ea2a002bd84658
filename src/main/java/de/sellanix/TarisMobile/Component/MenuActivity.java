/*
 * Base for menu screens, built on the package's Activity class, that adds a shared options menu, a
 * toggle for the internet warning banner and a touch block during logout. Subclasses add their
 * menu items through the abstract onCreateOptionsMenu overload. Logout sets isLogout and runs the
 * service call on a worker thread, which clears the flag when it ends; dispatchTouchEvent swallows
 * every touch while the flag is set. mservice and serviceIntent come from the base class.
 */
package de.sellanix.TarisMobile.Component;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import de.sellanix.TarisMobile.Activity.PreferencesActivity;
import de.sellanix.TarisMobile.Activity.SendMessageActivity;
import de.sellanix.TarisMobile.Activity.TaxiStandsActivity;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.R;

import java.io.File;

public abstract class MenuActivity extends Activity {

	protected LinearLayout internetWarningLayout;
	protected ProgressDialog progressDialog;
	protected boolean isLogout = false;

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A logout dialog still showing when the screen closes is dismissed here, since the
		// successful logout path never does so itself.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * A no-op, so menu screens ignore every option the service callback passes on unless a
	 * subclass overrides it.
	 */
	@Override
	public void onServiceCallback(final int Option) {
	}

	public abstract void onCreateOptionsMenu(final MenuInflater inflater, final Menu menu);

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		onCreateOptionsMenu(inflater, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.LogoutMenuButton:
			isLogout = true;
			progressDialog = ProgressDialog.show(this, "",
					"Abmeldung l\u00e4uft...");
			// The remote logout blocks, so it runs off the main thread; on success the service
			// stops and the screen finishes with a rightward slide.
			final Thread t = new Thread() {
				@Override
				public void run() {

					try {
						mservice.logOut();
						stopService(serviceIntent);
						isLogout = false;
						finish();
						overridePendingTransition(R.anim.slide_in_to_right,
								R.anim.slide_out_to_right);
					} catch (final RemoteException e) {
						Log.e("OrderOverview",
								"Error while logging out: " + e.getLocalizedMessage());
						// The screen stays and takes touches again, so the driver can retry.
						progressDialog.dismiss();
						isLogout = false;
					}

				}
			};
			t.start();
			break;
		case R.id.SettingsMenuButton:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.SendMessageMenuButton:
			startActivity(new Intent(this, SendMessageActivity.class));
			break;
		case R.id.TaxiStandsMenuButton:
			startActivity(new Intent(this, TaxiStandsActivity.class));
			break;
		case R.id.ClearKeystoresMenuButton:
			// Both keystore files in the app's files folder are deleted; File.delete returns false
			// for a missing file and that result is ignored.
			final File folder = getApplicationContext().getFilesDir();
			new File(folder, "MPCPrivateKeystore.bks").delete();
			new File(folder, "MPCTrustKeystore.bks").delete();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void SwitchInternetStatus(final boolean isInternetAvailable) {
		// A height of 0 hides the warning and WRAP_CONTENT shows it, so passing true hides it and
		// passing false shows it.
		final int internetwarningheight = isInternetAvailable ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, internetwarningheight);
		internetWarningLayout.setLayoutParams(params);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent pEvent) {

		// While logging out, every touch is reported as handled and never reaches the views.
		return !isLogout ? super.dispatchTouchEvent(pEvent) : isLogout;
	}

}
