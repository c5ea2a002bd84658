/*
 * Base for list screens that bind to the mobile service, register a callback listener with it and
 * turn flings into slide calls for subclasses. onCreate binds the service and reads the intent,
 * resources and preferences; onServiceConnected then registers StateChangedListener under a
 * time-based key and closes the screen if the service reports no login. onDestroy removes that
 * listener and unbinds. Callbacks are posted to the main looper, where options 6 and 4 close the
 * screen and any other option goes to onServiceCallback. The isLogout flag is shared by the logout
 * thread, the callback and dispatchTouchEvent, which swallows all touches while it is set.
 */
package de.sellanix.TarisMobile.Component;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;

import de.sellanix.TarisMobile.Activity.PreferencesActivity;
import de.sellanix.TarisMobile.Activity.SendMessageActivity;
import de.sellanix.TarisMobile.Activity.StartscreenActivity;
import de.sellanix.TarisMobile.Activity.TaxiStandsActivity;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.IMobileService;
import de.sellanix.TarisMobile.IMobileServiceCallback;
import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.R;
import de.sellanix.TarisMobile.Utils;

import java.util.HashSet;
import java.util.Set;

public abstract class ListActivity extends android.app.ListActivity
		implements GestureDetector.OnGestureListener {
	protected Intent i;
	protected Fahrt f;
	protected Intent serviceIntent;
	protected IMobileService mservice;
	protected boolean isLogout;
	protected Resources res;
	protected ProgressDialog progressDialog;
	/**
	 * Stays the empty literal until onServiceConnected registers the listener; onServiceConnected
	 * and onDestroy use that to tell whether a listener exists.
	 */
	protected String listenerKey = "";
	protected SharedPreferences prefs;

	protected static final int RESULT_BACK_PRESSED = 99999;

	protected GestureDetector gestureDetector;
	/**
	 * Pixel distances and a pixels-per-second speed used by onFling, the same for horizontal and
	 * vertical swipes.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_MAX_OFF_PATH = 180;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	public IMobileServiceCallback.Stub StateChangedListener = new IMobileServiceCallback.Stub() {
		@Override
		public void handleCallback(final int Option) throws RemoteException {
			Log.i("Callback from Service", "Called - "+getLocalClassName());
			// The callback only posts work to the main looper, so the screen changes below run on
			// the main thread.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (Option) {
					// Option 6 goes to the start screen and stops the service before closing this
					// screen.
					case 6:
						startActivity(new Intent(ListActivity.this,
								StartscreenActivity.class));
						stopService(serviceIntent);
						finish();
						break;
					case 4:
						// Option 4 always closes the screen; only the order overview, and only
						// when not logging out, opens the start screen first with a rightward
						// slide.
						if (!isLogout) {
							// getLocalClassName is relative to the package, so this names
							// de.sellanix.TarisMobile.Activity.OrderOverviewActivity.
							if (getLocalClassName()
									.equals("Activity.OrderOverviewActivity")) {
								startActivity(new Intent(ListActivity.this,
										StartscreenActivity.class));
								overridePendingTransition(
										R.anim.slide_in_to_right,
										R.anim.slide_out_to_right);
							}
						}
						finish();
						break;
					// Every option other than 4 and 6 is left to the subclass.
					default:
						onServiceCallback(Option);
					}
				}
			});
		}
	};

	/**
	 * Forwards to the activity's public methods so subclasses can override connection handling.
	 */
	protected ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			ListActivity.this.onServiceDisconnected(arg0);
		}

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			ListActivity.this.onServiceConnected(name, service);
		}
	};

	@Override
	protected void onDestroy() {
		try {
			// The listener is removed before unbinding, while mservice still refers to the bound
			// service; a remote failure is ignored so teardown continues.
			if ((listenerKey != "") && (mservice != null)) {
				mservice.removeListener(listenerKey);
			}
		} catch (final RemoteException e) {
		}

		try {
			// unbindService throws when the connection is not bound, so the failure is swallowed
			// to let onDestroy finish.
			unbindService(mServiceConnection);
		} catch (final Exception e) {
		}
		super.onDestroy();
		// Dismissing a showing dialog here also ends the logout dialog, which a successful logout
		// leaves up until the screen is destroyed.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		gestureDetector = new GestureDetector(ListActivity.this, this);
		serviceIntent = new Intent();
		// The service is named by package and class, and BIND_AUTO_CREATE starts it if it is not
		// running.
		serviceIntent.setClassName("de.sellanix.TarisMobile",
				"de.sellanix.TarisMobile.MobileService");
		bindService(serviceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		i = getIntent();
		// f holds whatever Utils.leseFahrtVonIntent reads from the launching intent, for
		// subclasses to use.
		f = Utils.leseFahrtVonIntent(i);
		res = this.getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
	}

	/**
	 * Reads the preference whose key is the given string resource and splits it on '|': "a|b|a"
	 * gives {a, b}, and an unset preference gives a set holding only the empty string.
	 */
	protected Set<String> getDialogSet(final int setStringID) {
		final Set<String> valSet = new HashSet<String>();
		final String r = res.getString(setStringID);
		final String[] tmp = prefs.getString(r, "").split("\\|");
		for (int x = 0; x < tmp.length; x++) {
			valSet.add(tmp[x]);
		}
		return valSet;
	}

	public void onServiceConnected(final ComponentName name,
			final IBinder service) {

		mservice = IMobileService.Stub.asInterface(service);
		Log.i(getLocalClassName(), "Service connected");
		try {
			// Only the first connection registers the listener; a reconnect keeps the old key and
			// does not add it again.
			if (listenerKey == "") {
				listenerKey = Long.toString(System.currentTimeMillis());
				mservice.addListener(StateChangedListener, listenerKey);
			}
		} catch (RemoteException e) {
		}

		try {
			// If the service reports no login the screen closes; the order overview also returns
			// to the start screen, unless a logout is already under way.
			if ((mservice != null) && !mservice.IsLoggedIn()) {
				if (!isLogout)
					if (getLocalClassName()
							.equals("Activity.OrderOverviewActivity")) {
						startActivity(new Intent(ListActivity.this,
								StartscreenActivity.class));

					}
				finish();
			}
		} catch (RemoteException e) {
		}
	}

	public void onServiceDisconnected(final ComponentName name) {
		// Clearing mservice makes onDestroy skip removing the listener.
		mservice = null;
	}

	public abstract void onServiceCallback(int Option);

	public abstract void onCreateOptionsMenu(MenuInflater inflater, Menu menu);

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Subclasses add their items through the inflater; returning true lets the menu show.
		onCreateOptionsMenu(inflater, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.LogoutMenuButton:
			isLogout = true;
			// isLogout blocks all touches through dispatchTouchEvent until the background logout
			// resets it, whether logOut succeeds or fails.
			progressDialog = ProgressDialog.show(this, "",
					"Abmeldung l\u00e4uft...");
			final Intent i = new Intent(this, StartscreenActivity.class);
			// logOut is a blocking remote call, so it runs on its own thread while the dialog
			// shows.
			final Thread t = new Thread() {
				@Override
				public void run() {

					try {
						mservice.logOut();
						// Only the order overview opens the start screen; every other screen just
						// finishes, and on success the dialog stays until onDestroy dismisses it.
						if (getLocalClassName()
								.equals("Activity.OrderOverviewActivity")) {
							overridePendingTransition(R.anim.slide_in_to_right,
									R.anim.slide_out_to_right);
							startActivity(i);
						}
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
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent pEvent) {
		// While logging out, every touch is reported as handled and none reaches the views.
		return !isLogout ? super.dispatchTouchEvent(pEvent) : isLogout;
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (gestureDetector != null) {
			// Each touch is fed to the gesture detector, which calls onFling; the default handling
			// still runs and decides the return value.
			gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		boolean slide = false;
		// Either event may be null, in which case no slide happens and false is returned.
		if ((e1 != null) && (e2 != null)) {
			final float dX = e2.getX() - e1.getX();
			// dY is start minus end, so a positive value means the finger moved up.
			final float dY = e1.getY() - e2.getY();
			Log.d("onFling", "Math.abs(dY) < SWIPE_MAX_OFF_PATH: "
					+ String.valueOf(Math.abs(dY)) + " | "
					+ String.valueOf(SWIPE_MAX_OFF_PATH)
					+ ((Math.abs(dY) < SWIPE_MAX_OFF_PATH) ? " TRUE"
							: " FALSE"));
			Log.d("onFling", "Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY: "
					+ String.valueOf(Math.abs(velocityX)) + " | "
					+ String.valueOf(SWIPE_THRESHOLD_VELOCITY)
					+ ((Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY)
							? " TRUE" : " FALSE"));
			Log.d("onFling", "Math.abs(dX) >= SWIPE_MIN_DISTANCE: "
					+ String.valueOf(Math.abs(dX)) + " | "
					+ String.valueOf(SWIPE_MIN_DISTANCE)
					+ ((Math.abs(dX) >= SWIPE_MIN_DISTANCE) ? " TRUE"
							: " FALSE"));
			// Horizontal swipes are tested first: e.g. dX=120, dY=40 and velocityX=500 pass every
			// limit and call slideRight because dX is positive.
			if ((Math.abs(dY) < SWIPE_MAX_OFF_PATH)
					&& (Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY)
					&& (Math.abs(dX) >= SWIPE_MIN_DISTANCE)) {
				if (dX > 0) {
					slideRight();
					Log.d("onFling", "slideRight();");
				} else {
					slideLeft();
					Log.d("onFling", "slideLeft();");
				}
				slide = true;
			} else {
				Log.d("onFling", "Math.abs(dX) < SWIPE_MAX_OFF_PATH: "
						+ String.valueOf(Math.abs(dX)) + " | "
						+ String.valueOf(SWIPE_MAX_OFF_PATH)
						+ ((Math.abs(dX) < SWIPE_MAX_OFF_PATH) ? " TRUE"
								: " FALSE"));
				Log.d("onFling", "Math.abs(velocityY)>=SWIPE_THRESHOLD_VELOCITY: "
						+ String.valueOf(Math.abs(velocityY)) + " | "
						+ String.valueOf(SWIPE_THRESHOLD_VELOCITY)
						+ ((Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY)
								? " TRUE" : " FALSE"));
				Log.d("onFling", "Math.abs(dY) >= SWIPE_MIN_DISTANCE: "
						+ String.valueOf(Math.abs(dY)) + " | "
						+ String.valueOf(SWIPE_MIN_DISTANCE)
						+ ((Math.abs(dY) >= SWIPE_MIN_DISTANCE) ? " TRUE"
								: " FALSE"));
				// Only when the horizontal test fails is the vertical one tried, with the axes
				// swapped; a positive dY calls slideUp.
				if ((Math.abs(dX) < SWIPE_MAX_OFF_PATH)
						&& (Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY)
						&& (Math.abs(dY) >= SWIPE_MIN_DISTANCE)) {
					if (dY > 0) {
						slideUp();
						Log.d("onFling", "slideUp();");
					} else {
						slideDown();
						Log.d("onFling", "slideDown();");
					}
					slide = true;
				}
			}
		}
		// The result says whether any slide was started; the return values of the slide methods
		// are ignored.
		return slide;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	/* *************************************************** */
	/* ******************* Abstract ********************** */
	/* *************************************************** */

	protected abstract boolean slideRight();

	protected abstract boolean slideLeft();

	protected abstract boolean slideUp();

	protected abstract boolean slideDown();
}
