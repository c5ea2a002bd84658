/*
 * Base for the app's screens. It binds to MobileService in onCreate, registers
 * StateChangedListener once connected, and unregisters and unbinds in onDestroy. Service callbacks
 * are moved to the main thread: code 4 closes the screen, code 6 also returns to the start screen
 * and stops the service, and any other code goes to the subclass's onServiceCallback. Touches
 * passed to onTouchEvent reach the GestureDetector, and onFling turns a fling into one of four
 * slide methods that subclasses implement. The launch intent and the value read from it are kept
 * in i and f.
 */
package de.sellanix.TarisMobile.Component;

import android.content.ComponentName;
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
import android.view.MotionEvent;

import de.sellanix.TarisMobile.Activity.StartscreenActivity;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.IMobileService;
import de.sellanix.TarisMobile.IMobileServiceCallback;
import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.Utils;

import java.util.HashSet;
import java.util.Set;

public abstract class Activity extends android.app.Activity implements GestureDetector.OnGestureListener {

	protected static final int RESULT_BACK_PRESSED = 99999;

	/**
	 * Fling thresholds checked in onFling: distances in pixels, velocity in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    private static final int SWIPE_MAX_OFF_PATH = 180;

	protected Fahrt f;
	/**
	 * Key under which this screen's listener is registered. It keeps its initial value until the
	 * first connection, so onServiceConnected registers only once and onDestroy skips removal if
	 * registration never happened.
	 */
	protected String listenerKey = "";
	protected Intent i;

	protected GestureDetector gestureDetector;
	protected Resources res;
	protected Intent serviceIntent;

	protected SharedPreferences prefs;

	protected IMobileService mservice;
	public IMobileServiceCallback.Stub StateChangedListener = new IMobileServiceCallback.Stub() {

		public void handleCallback(final int option) throws RemoteException {
			Log.i("Callback from Service", "Called - " + Activity.this.getLocalClassName());

			// the callback arrives on a binder thread, so handle it on the main thread
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					switch (option) {
						case 4:
							finish();
							break;
						case 6:
							// Code 6 opens the start screen, stops the service this screen bound
							// to, then closes.
							final Intent intent = new Intent(Activity.this, StartscreenActivity.class);
							startActivity(intent);
							stopService(serviceIntent);
							finish();
							break;
						default:
							onServiceCallback(option);
							break;
					}
				}
			});
		}
	};
    /**
     * Forwards binding events to the overridable methods below so subclasses can extend them and
     * call super.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection() {
    	
        public void onServiceDisconnected(ComponentName className) {
            Activity.this.onServiceDisconnected(className);
        }
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Activity.this.onServiceConnected(className, service);
        }
    };
    
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        // Wraps the binder in the AIDL proxy; every later service call goes through mservice.
        mservice = IMobileService.Stub.asInterface(service);
        try {
        	if (listenerKey == "") {
				// The current time in milliseconds serves as this screen's listener key.
				listenerKey = Long.toString(System.currentTimeMillis());
				mservice.addListener(StateChangedListener, listenerKey);
        	}
		} catch (RemoteException e) {
		}
		try {
	        // Closes the screen when the service reports that no one is logged in.
	        if (mservice != null && !mservice.IsLoggedIn()) {
	        	finish();
	        }
		} catch (RemoteException e) {
		}
        Log.i(Activity.this.getLocalClassName(), "Service connected");
    }
    
    public void onServiceDisconnected(ComponentName className) {
        // Cleared so callers can test mservice for null after the service goes away.
        mservice = null;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, this);
		serviceIntent = new Intent();
		serviceIntent.setClassName("de.sellanix.TarisMobile",
				"de.sellanix.TarisMobile.MobileService");
		// BIND_AUTO_CREATE starts the service if needed. The connection arrives later,
		// asynchronously, through mServiceConnection, so mservice is still null when onCreate
		// returns.
		bindService(serviceIntent, mServiceConnection,
				android.content.Context.BIND_AUTO_CREATE);
		i = getIntent();
		// f is read from the launch intent here, so subclasses can use it right after calling
		// super.onCreate.
		f = Utils.leseFahrtVonIntent(i);
		res = getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
        try {
        	if (listenerKey != "" && mservice != null)
        		mservice.removeListener(listenerKey);
		} catch (RemoteException e) {
		}
        try	{
            // Wrapped because unbindService throws IllegalArgumentException when the connection is
            // not bound.
            unbindService(mServiceConnection);
        } catch (Exception e) {
        }

		super.onDestroy();
	}

	// reads a "|"-separated preference value into a set
	protected Set<String> getDialogSet(final int key) {
		final Set<String> set = new HashSet<String>();
		// split takes a regex, so the pipe is escaped. For example, "a|b|a" gives {a, b}, while an
		// empty or missing preference gives a set holding one empty string.
		final String[] tmp = prefs.getString(res.getString(key), "").split("\\|");
		for (int i = 0; i < tmp.length; i++)
			set.add(tmp[i]);
		return set;
	}
	
	public abstract void onServiceCallback(final int what);

	/**
	 * Touches forwarded here by subclasses and their listeners reach the gesture detector before
	 * the default handling runs.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Be sure to call the superclass implementation
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		 
		return super.onTouchEvent(event);
	}
	
	public boolean onDown(MotionEvent e) {
        return false;
    }

	protected abstract boolean slideUp();
	protected abstract boolean slideDown();
	protected abstract boolean slideRight();
	protected abstract boolean slideLeft();

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean retour = false;
        
        if (e1 != null && e2 != null) {
        	// deltaX is positive for a rightward move. deltaY is start minus end, so it is
        	// positive for an upward move, because screen y grows downward.
        	float deltaX = e2.getX() - e1.getX();
            float deltaY = e1.getY() - e2.getY();
        	
        	Log.d("onFling", "Math.abs(dY) < SWIPE_MAX_OFF_PATH: " + String.valueOf(Math.abs(deltaY)) + " | " + String.valueOf(SWIPE_MAX_OFF_PATH) + (Math.abs(deltaY) < SWIPE_MAX_OFF_PATH ? " TRUE" : " FALSE"));
        	Log.d("onFling", "Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY: " + String.valueOf(Math.abs(velocityX)) + " | " + String.valueOf(SWIPE_THRESHOLD_VELOCITY) + (Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY ? " TRUE" : " FALSE"));
        	Log.d("onFling", "Math.abs(dX) >= SWIPE_MIN_DISTANCE: " + String.valueOf(Math.abs(deltaX)) + " | " + String.valueOf(SWIPE_MIN_DISTANCE) + (Math.abs(deltaX) >= SWIPE_MIN_DISTANCE ? " TRUE" : " FALSE"));
        	// The horizontal test comes first: little vertical drift, enough sideways speed and
        	// enough distance. Example: a fling from (100,300) to (220,320) at velocityX 500 gives
        	// deltaX 120 and deltaY -20, so slideRight is called.
        	if(Math.abs(deltaY) < SWIPE_MAX_OFF_PATH
                    && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY
                    && Math.abs(deltaX) >= SWIPE_MIN_DISTANCE ) 
        	{
        		if (deltaX > 0) {
                	slideRight();
                	Log.d("onFling", "slideRight();");
                }
                else
                {
                	slideLeft();
                	Log.d("onFling", "slideLeft();");
                }
                // The fling is reported as handled whatever the slide method returns.
                retour = true;
			}
            else {
            	
            	Log.d("onFling", "Math.abs(dX) < SWIPE_MAX_OFF_PATH: " + String.valueOf(Math.abs(deltaX)) + " | " + String.valueOf(SWIPE_MAX_OFF_PATH) + (Math.abs(deltaX) < SWIPE_MAX_OFF_PATH ? " TRUE" : " FALSE"));
            	Log.d("onFling", "Math.abs(velocityY)>=SWIPE_THRESHOLD_VELOCITY: " + String.valueOf(Math.abs(velocityY)) + " | " + String.valueOf(SWIPE_THRESHOLD_VELOCITY) + (Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY ? " TRUE" : " FALSE"));
            	Log.d("onFling", "Math.abs(dY) >= SWIPE_MIN_DISTANCE: " + String.valueOf(Math.abs(deltaY)) + " | " + String.valueOf(SWIPE_MIN_DISTANCE) + (Math.abs(deltaY) >= SWIPE_MIN_DISTANCE ? " TRUE" : " FALSE"));
                // The vertical test runs only if the horizontal one failed, using the same
                // thresholds with the axes swapped.
                if(Math.abs(deltaX) < SWIPE_MAX_OFF_PATH
                        && Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY
                        && Math.abs(deltaY) >= SWIPE_MIN_DISTANCE ) {
                	if (deltaY > 0) {
                		slideUp();
                		Log.d("onFling", "slideUp();");
                	} 
                    else {
                    	slideDown();
                		Log.d("onFling", "slideDown();");
                    }
                    retour = true;
                }
            }
        }
        return retour;
    }


	public void onLongPress(MotionEvent e) {
	}


	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}


	public void onShowPress(MotionEvent e) {
	}


	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
