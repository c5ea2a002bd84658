/*
 * Runs as a long-lived Android service that keeps a driver's device connected to a server, carries
 * status, GPS, ping and file-download traffic, and serves bound activities through mBinder.
 * Outgoing text goes through SendMsg and EnqueMessage into the shared sendingQueue, and msgToSend
 * is released to wake the MobileServiceWorker, which receives both queues and several semaphores.
 * MessageThreadWork polls the worker, posts each incoming message to the main handler for
 * mWorkWithMessage, and waits on workWithMessageDone so messages are handled one at a time. Server
 * acknowledgements release isSendingStatus, which login, logout and taxi-stand requests wait on
 * with timeouts. A 5-second Timer tracks connectivity, periodically releases the semaphores and
 * sends GPS and ping messages, and mReinit rebuilds the worker, message thread and timer.
 */
package de.sellanix.TarisMobile;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.sellanix.TarisMobile.Activity.MessageActivity;
import de.sellanix.TarisMobile.Activity.OrderAcceptRejectActivity;
import de.sellanix.TarisMobile.Activity.OrderAcceptStornoActivity;
import de.sellanix.TarisMobile.Activity.StartscreenActivity;
import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.Obj.JsonData;
import de.sellanix.TarisMobile.Obj.Message;
import de.sellanix.TarisMobile.dParameter.Objects.Areas;
import de.sellanix.TarisMobile.dParameter.Objects.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Implements LocationListener itself, so GPS fixes arrive in onLocationChanged and are sent later
 * by the timer, not by the callback.
 */
public class MobileService extends Service implements LocationListener	{
	
	/**
	 * Acquired in onCreate and released only in onDestroy, so it is held for the whole life of the
	 * service.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Created while the service is constructed, so the posted runnables (message handling, timer
	 * work) run on the main thread, and Toasts can be shown from them directly.
	 */
	final Handler handler = new Handler();
	/**
	 * msgRecieved wakes the message thread, msgToSend wakes the worker, and workWithMessageDone
	 * signals the end of each handled message. isSendingStatus holds a permit only when the last
	 * status was acknowledged with "Ok". fileRecieved is released when a file other than
	 * "dParameter" is complete. serviceWorkerEnd is waited on in StopWorker.
	 */
	private Semaphore msgRecieved, serviceWorkerEnd, msgToSend, isSendingStatus, workWithMessageDone, fileRecieved;
	/**
	 * Maps a status UUID to the full message text of each status queued with saveMessage. Entries
	 * stay until their "Ok" arrives and are queued again after every successful login.
	 */
	private HashMap<String, String> savedStatusQueue;
	/**
	 * statusQueue maps each sent status UUID to its status number, so an acknowledgement can be
	 * matched. messageConstantsMap maps the first field of an incoming message to a case constant
	 * of mWorkWithMessage.
	 */
	private HashMap<String, Integer> statusQueue, messageConstantsMap;
	private boolean gpsAvailable, internetAvailable, alertsRegister, sslEnabled;
	/**
	 * Written and read from the binder, timer, message and main threads, hence volatile.
	 */
	private volatile boolean loggedIn, taxiStandLoggedin, reinit, msgThreadWork;
	private HashMap<String, IMobileServiceCallback> listeners;
	private String Tag = "MobileService", driverNumber, currentVersion, currentFilename, customerID, password, kfzNumber;
	private List<Message> sendingQueue, recieveQueue;
	private SparseArray<String> settingsMap;
	private NotificationManager nmgr;
	/**
	 * currentFilename, currentVersion, currentBlockSize and currentPos hold the one active file
	 * download. DownloadSSLFile, downloadFile and the file block case share them, so only one
	 * download can be in progress.
	 */
	private int statusNotificationID, soundNotificationID, displayWidth, displayHeight, currentPos, currentBlockSize, currentState;
	/**
	 * gpsIntervall counts 5-second timer ticks, not seconds. playSoundCount is a reference count
	 * for the alert sound.
	 */
	private volatile int gpsIntervall, playSoundCount;
	/**
	 * Counted in timer ticks of 5 seconds each.
	 */
	private volatile long pingPongCounter, pingPongIntervall, gpsCounter, semaphoreResetCounter, semaphoreResetIntervall;
	private volatile String taxiStandName, taxiStandDate;
	/**
	 * aktLocation is the newest fix. lastLocation is the fix last turned into a GPS message, which
	 * the timer uses to skip unchanged positions and PrepareGPSMessage uses to derive a bearing.
	 */
	private Location aktLocation, lastLocation;
	private String direction, batteryTemperature, batteryLevel, batteryHealth, serverAdress, serverPort, serverPortSSL;
	private BroadcastReceiver lowBatteryReceiver, batteryChangedReceiver;
	private Settings dParaSettings;
	private Areas areas;
	private ConnectivityManager cm;
	private LocationManager locationManager;
	private IntentFilter lowBatteryFilter, batteryChangedFilter;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Resources res;
	private Timer timer;
	private Thread msgThread;
	/**
	 * Replaced by mReinit while the message thread keeps reading it, hence volatile.
	 */
	private volatile MobileServiceWorker serviceWorker;
	
	/**
	 * Every bind gets the same binder, whatever the intent.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed, without
	 * redelivering the intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return (START_STICKY);
	}
	
	/**
	 * Reloads connection and account settings from the shared preferences into fields. mReinit
	 * calls it before building a worker, and mlogIn calls it before logging in. With the default
	 * of "30" seconds, gpsIntervall becomes 6 ticks. Any value below 5 gives 0, which turns off
	 * both the location request in mlogIn and the GPS sending in the timer.
	 */
	private void LoadPreferences()	{
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		res = getResources();
		serverAdress = prefs.getString(res.getString(R.string.dParam_ServiceURL), "");
		serverPort = prefs.getString(res.getString(R.string.dParam_ServicePort), "");
		serverPortSSL = prefs.getString(res.getString(R.string.dParam_ServicePortSSL), "");
		// stored in seconds, kept as number of 5 second timer ticks
		gpsIntervall = Integer.valueOf(prefs.getString(res.getString(R.string.dParam_GPSIntervall), "")) / 5;
		sslEnabled = prefs.getBoolean(res.getString(R.string.Preferences_SSLEnabledPref), false);
		customerID = prefs.getString(res.getString(R.string.Preferences_UntIDPref), "");
		password = prefs.getString(res.getString(R.string.Preferences_PasswordPref), "");
		// The vehicle number falls back to "1" when none is stored.
		kfzNumber = prefs.getString(res.getString(R.string.Preferences_KfzNoPref), "1");
		Log.i(Tag,
				"serverAdress: " + serverAdress +
				"\nserverPort: " + serverPort +
				"\nserverPortSSL: " + serverPortSSL +
				"\ngpsIntervall: " + gpsIntervall + " (" + gpsIntervall * 5 + " Sek)" +
				"\ncustomerID:" + customerID +
				"\nkfzNumber:" + kfzNumber);
	}
	
	/**
	 * The order matters: semaphores and collections exist before anything can use them, default
	 * settings are written before LoadPreferences reads them, and the worker is only built here.
	 * Starting the connection happens later, through mReinit.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(Tag, "onCeate called");
		// msgRecieved and serviceWorkerEnd start with one permit each and the others with none.
		// The first StopWorker wait therefore returns at once, and isSendingStatus reports "not
		// acknowledged" until a first "Ok" arrives.
		isSendingStatus = new Semaphore(0);
		msgToSend = new Semaphore(0);
		msgRecieved = new Semaphore(1);
		serviceWorkerEnd = new Semaphore(1);
		workWithMessageDone = new Semaphore(0);
		fileRecieved = new Semaphore(0);
		dParaSettings = new Settings(this);
		areas = new Areas(this);
		sendingQueue = new ArrayList<Message>();
		recieveQueue = new ArrayList<Message>();
		statusQueue = new HashMap<String, Integer>();
		savedStatusQueue = new HashMap<String, String>();
		listeners = new HashMap<String, IMobileServiceCallback>();
		messageConstantsMap = Constants.GetMessageMap();
		// Nothing is scheduled yet; mReinit(true) replaces this Timer and starts the 5-second
		// task.
		timer = new Timer();
		driverNumber ="";
		// The status and sound notifications use fixed IDs. Job notifications are cancelled by
		// their FaUnID through cancelJobNotification on the same manager.
		statusNotificationID = 10;
		soundNotificationID = 11;
		currentState = 0;
		pingPongCounter = 0;
		// A client ping goes out after 12 idle ticks, about 60 seconds without any SendMsg. The
		// semaphore reset counter starts at 8, so the first reset happens on tick 5 (9, 10, 11,
		// 12, 13 > 12), about 25 seconds in. After that it happens every 13 ticks.
		pingPongIntervall = 12;
		semaphoreResetCounter = 8;
		semaphoreResetIntervall = 12;
		gpsCounter = 0;
		taxiStandDate = "";
		taxiStandName = "Standplatz";
		currentFilename = "";
		currentPos = 0;
		currentVersion = "";
		currentBlockSize = 0;
		aktLocation = null;
		lastLocation = null;
		direction = "0.0";
		playSoundCount = 0;
		alertsRegister = false;
		reinit = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		res = getResources();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on (dimmed) for as long as it
		// is held.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WL For Service");
		wl.acquire();
		
		// Resource key mapped to default value. The same map is used below to fill in missing
		// preferences and in ReadSettings as the list of parameters a downloaded "dParameter" file
		// may update.
		settingsMap = new SparseArray<String>()	{
			{
				put(
						R.string.dParam_ServiceURL,
						"dispatch-server.example");
				put(
						R.string.dParam_ServicePort,
						"9444");
				put(
						R.string.dParam_GPSIntervall,
						"30");
				put(
						R.string.dParam_DialogPrice,
						"");
				put(
						R.string.dParam_DialogSignature,
						"");
				put(
						R.string.dParam_DeleteJobInfoMessage,
						"true");
				put(
						R.string.dParam_TaxiStandEnabled,
						"false");
				put(
						R.string.dParam_AutoRejectJob,
						"0");
				put(
						R.string.dParam_AutoStornoJob,
						"0");
				put(
						R.string.dParam_MessagesEnabled,
						"false");
				put(
						R.string.dParam_RejectEnabled,
						"true");
				put(R.string.dParam_ServicePortSSL,
						"9443");
			}
		};

		// Writes back each stored value, or the default when the key is missing, so stored values
		// survive and only absent keys get their defaults.
		for (int x = 0; x < settingsMap.size(); x++)	{
			editor.putString(
					res.getString(settingsMap.keyAt(x)),
					prefs.getString(
							res.getString(settingsMap.keyAt(x)),
							settingsMap.valueAt(x)));
		}
		// Committed before LoadPreferences, so the defaults are in place when it parses values
		// such as the GPS interval.
		editor.commit();
		LoadPreferences();
		// Built here only so that serviceWorker is never null. It is not started; its isAlive()
		// check makes mlogIn and EnqueMessage call mReinit, which builds and starts a new one.
		NewMobileServiceWorker(false);
		
		// Starts as true so the first timer tick can flip it when no network is found.
		internetAvailable = true;
		loggedIn = false;
		
		// loggedIn was just set to false, so the offline notification appears at startup.
		SwitchStatusNotification();
		
		lowBatteryFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        
		// Reports a low battery to the server as status 213 with a JSON payload built from the
		// values batteryChangedReceiver last stored. The status is saved for resending. Both
		// receivers are registered only while logged in.
		lowBatteryReceiver = new BroadcastReceiver()	{
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW))	{
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.getDefault());
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					JsonData data = new JsonData("battery");
					Vector<JsonData> subData = data.getDataList();
					subData.add(new JsonData("level", batteryLevel));
					subData.add(new JsonData("health", batteryHealth));
					subData.add(new JsonData("temperature", batteryTemperature));
					data.setDataList(subData);
					// The JSON goes into the payload field, and the UTC timestamp takes the tenth
					// position, as in sendStatus and sendJsonData.
					mSendStatus("213", "", "", driverNumber, Utils.JsonBuilder(data), "", "", "", "", f.format(new Date()), "", "", true);
				}
			}
        };
        
        // Keeps the latest battery level, health and temperature as strings for the low-battery
        // report.
        batteryChangedReceiver = new BroadcastReceiver()	{
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra("present", false))	{
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

					// Needs a valid level and a positive scale, so a missing extra (-1) or a zero
					// scale leaves the previous level. Example: level 45 on scale 50 gives "90".
					if (rawlevel >= 0 && scale > 0)	{
						batteryLevel = String.valueOf((rawlevel * 100) / scale);
					}
					
					// Health codes not listed here leave batteryHealth at its previous value.
					switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0))	{
					case BatteryManager.BATTERY_HEALTH_DEAD:
						batteryHealth = "Dead";
						break;
					case BatteryManager.BATTERY_HEALTH_GOOD:
						batteryHealth = "Good";
						break;
					case BatteryManager.BATTERY_HEALTH_OVERHEAT:
						batteryHealth = "Over Heat";
						break;
					case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
						batteryHealth = "Over Voltage";
						break;
					case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
						batteryHealth = "Failure";
						break;
					}
					
					// The extra is in tenths of a degree Celsius and the division truncates: 287
					// becomes "28".
					batteryTemperature = String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10);
				}	else	{
					batteryHealth = "Battery not present!";
				}
			}
		};
	}
	
	/**
	 * Builds a worker for the plain or SSL port, passing the shared queues, semaphores, the files
	 * directory and the password and customer ID joined without a separator. Any exception leaves
	 * the previous serviceWorker in place and returns false, so mReinit then starts no thread.
	 */
	private boolean NewMobileServiceWorker(boolean ssl)	{
		try	{
			serviceWorker = new MobileServiceWorker(
					ssl,
					serverAdress,
					ssl ? serverPortSSL : serverPort,
					sendingQueue,
					recieveQueue,
					msgToSend,
					msgRecieved,
					serviceWorkerEnd,
					this.getApplicationContext().getFilesDir(),
					String.format("%s%s",
							password,
							customerID)) {
					
				// The worker asks for new keystores through this hook, and ReloadKeystores
				// downloads them again.
				@Override
				protected void DeleteKeystores() {
					ReloadKeystores();
				}
	
				// A closed connection logs out locally without sending a logout status, then tells
				// listeners with code 6.
				@Override
				protected void ServerClosedConnection() {
					mLogOut(false);
					ListenerHandleCallback(6);
				}
			};
			return true;
			
		}	catch (Exception e)	{
			Log.e("MobileServiceWorker", "Exception: " + e.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Sets pending messages aside, deletes both keystores, reconnects without SSL (needSSLFiles
	 * 3), and downloads the private keystore and then the trust keystore. Once both files exist,
	 * DownloadSSLFile reconnects with SSL, so the restored messages go out over the new SSL
	 * connection. Messages queued during the download stay ahead of the restored ones.
	 */
	private void ReloadKeystores()	{
		List<Message> sendingQueueTmp = new ArrayList<Message>();
		synchronized(sendingQueue) 	{
			sendingQueueTmp.addAll(sendingQueue);
			sendingQueue.clear();
		}
		File filesDir = getApplicationContext().getFilesDir();
		(new File(filesDir, "MPCPrivateKeystore.bks")).delete();
		(new File(filesDir, "MPCTrustKeystore.bks")).delete();
		mReinit(true, 3);
		boolean sslOkay = DownloadSSLFile("MPCPrivateKeystore.bks");
		// The trust keystore is requested only after the private keystore arrived; otherwise
		// sslOkay stays false.
		sslOkay &= sslOkay ? DownloadSSLFile("MPCTrustKeystore.bks") : false;
		// On failure the set-aside messages are dropped with the logout.
		if (sslOkay == false)	{
			mLogOut(false);
			ListenerHandleCallback(6);
		} else {
			synchronized(sendingQueue)	{
				sendingQueue.addAll(sendingQueueTmp);
			}
			// Wakes the worker for the restored messages.
			msgToSend.release();
		}
	}
	
	/**
	 * The wake lock is released first. System.exit then ends the whole process, including the
	 * worker, message thread and timer.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		wl.release();
		System.exit(0);
	}
	
	/**
	 * Applies a downloaded "dParameter" file. Each settingsMap key's resource entry name is cut
	 * after "dParam_" (for example "dParam_GPSIntervall" becomes "GPSIntervall"), and that name is
	 * looked up in the file. If anything changed, the values are committed and the connection is
	 * rebuilt so the new address, port and interval take effect.
	 */
	private void ReadSettings()	{
		
		dParaSettings.readSettings();
		
		boolean isNew = false;
		
		String dParaName = "dParam_";
		
		for (int x = 0; x < settingsMap.size(); x++)	{
			String resName = res.getResourceEntryName(settingsMap.keyAt(x));
			resName = resName.substring(
							resName.indexOf(dParaName) + dParaName.length(),
							resName.length());
			// The non-short-circuit |= makes every parameter get checked and staged, even after an
			// earlier one changed.
			isNew |= IsNewPref(prefs, editor, res, settingsMap.keyAt(x), dParaSettings.getSetting(resName), resName);
		}
		
		Log.i("dParameter", isNew ? "SharedPreferences updated" : "no update available");
		
		if(isNew)	{
			editor.commit();
			mReinit(true);
		}
	}
	
	/**
	 * Stages the value in the editor when it differs from the stored one, and the caller commits.
	 * An empty value is ignored, except for DialogSignature and DialogPrice, which may be cleared.
	 * Example: stored "30", file "60" gives true; stored "30", file "" gives false and keeps "30".
	 */
	boolean IsNewPref(SharedPreferences prefs, SharedPreferences.Editor editor, Resources res, int id, String value, String name)	{
		Log.i("dParameter", name + "  SharedPreferences: " + prefs.getString(res.getString(id), "") + "  dParameter: " + value);
		
		if (prefs.getString(
				res.getString(id),
				"").equals(value) == false)	{
			if ((Utils.emptyStr(value) == false) || (name.equals("DialogSignature") || (name.equals("DialogPrice"))))	{	
				editor.putString(
						res.getString(id),
						value);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Logs in with status 11 and reports whether the server acknowledged it within 10 seconds.
	 * needSSLFiles selects which keystores to fetch first: 1 fetches only the private one, 2 only
	 * the trust one, and 3 both. A non-zero value also makes mReinit build a non-SSL worker for
	 * that download.
	 */
	private boolean mlogIn(String driverNumber, String versionNumber, int needSSLFiles)	{	
		if (serviceWorker.isAlive() == false)	{
			mReinit(true, needSSLFiles);
		}
		
		LoadPreferences();
		
		// Messages and pending status numbers from an earlier session are dropped.
		// savedStatusQueue is kept and requeued below after a successful login.
		sendingQueue.clear();
		statusQueue.clear();
		recieveQueue.clear();
		taxiStandDate = "";
		taxiStandName = "Standplatz";
		taxiStandLoggedin = false;
		internetAvailable = true;
		
		boolean bReturn = true;
		boolean sslOkay = true;
		
		// Keystores are fetched only with SSL enabled, and the customer ID they belong to is
		// stored with them.
		if ((sslEnabled == true) && (needSSLFiles > 0))	{
			
			editor.putString(res.getString(R.string.Preferences_SSLMPCIDPref), customerID);
			editor.commit();
			
			if (needSSLFiles > 1)	{
				if (needSSLFiles == 3)	{
					sslOkay = DownloadSSLFile("MPCPrivateKeystore.bks");
				}
				
				sslOkay = sslOkay ? DownloadSSLFile("MPCTrustKeystore.bks") : false;
				
			} else {
				sslOkay = DownloadSSLFile("MPCPrivateKeystore.bks");
			}
		}
		
		if (sslOkay)	{
			// mSendStatus drains isSendingStatus, so the wait below succeeds only on this status's
			// "Ok". The permit is then given back so the timer keeps seeing "acknowledged".
			mSendStatus("11", "", "", driverNumber, "TarisMobileAndroid " + versionNumber, "", "", "", "", "", "", "", false);
			try {
				if (isSendingStatus.tryAcquire(10, TimeUnit.SECONDS) && serviceWorker.isAlive()) {
					loggedIn = true;
					isSendingStatus.release();
					
				}	else	{
					serviceWorker.StopWork();
					loggedIn = false;
					
					// When more than one message is waiting, the last one in the queue is removed;
					// with one or none the queue stays as it is.
					if (sendingQueue.size() > 1)	{
						sendingQueue.remove(sendingQueue.size() - 1);
					}
					
					// A Toast needs a Looper thread, so it is posted to the main looper.
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
						   Toast.makeText(
								MobileService.this,
								R.string.TimeoutMessage,
								Toast.LENGTH_LONG).show();
							
						}
					});
					 
				}
			} catch (InterruptedException e) {
				Log.e(Tag, "Thread sleep interrupted: " + e.getLocalizedMessage());
			}
			
			if(loggedIn == true){
				// Saved statuses go out again with their original UUIDs. The SetStatus case
				// removes each one once its "Ok" arrives.
				for(String key : savedStatusQueue.keySet())	{
					String msg = savedStatusQueue.get(key);
					Log.i("Login", "Wird nochmals verschickt: " + msg);
					sendingQueue.add(new Message(msg, true));
				}

				this.driverNumber = driverNumber;
				this.gpsAvailable = true;

				if (gpsIntervall > 0)	{
					// The interval is in ticks, so ticks are multiplied by 5000 to get
					// milliseconds: 6 ticks ask for updates every 30000 ms, with no minimum
					// distance, delivered on the main looper.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							(gpsIntervall * 5000),
							0,
							this,
							getMainLooper());

					// With GPS switched off, this reports status 211 and code 5, the same as
					// onProviderDisabled would.
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)	{
						mSendStatus("211", "", "", this.driverNumber, "", "", "", "", "", "", "", "", true);
						ListenerHandleCallback(5);
						this.gpsAvailable = false;
					}
				}

				RegisterAlerts();

				Log.i(Tag, "Logged in.");

			}	else	{
				UnregisterAlerts();
				Log.i(Tag, "Not Logged in.");
			}

			// The notification is updated on success and on failure; SwitchStatusNotification also
			// enters the foreground when logged in.
			SwitchStatusNotification();
			bReturn = loggedIn;

		} else	{
			Log.d(Tag, "sslOkay not okay");
			bReturn = false;
		}

		return (bReturn);
	}	
	
	/**
	 * Requests a keystore file from block 0 in 4096-byte blocks and waits up to 30 seconds for the
	 * file block case to finish it. Returns true once that file is complete, and reconnects with
	 * SSL when both keystores are present. A timeout or interrupt returns false.
	 */
	private boolean DownloadSSLFile(String fileName) {
		currentFilename = fileName;
		// Block requests after this one ask in the same form.
		currentVersion = "";
		currentBlockSize = 4096;
		currentPos = 0;
		// A new download starts without the blocks of an earlier one that did not finish.
		deleteFile(fileName + ".tmp");
		
		// Queued at the front of the queue, with no response wait, under the "SSL" message type
		// with an empty password field. The body asks for an empty version, block size 4096 and
		// start position 0.
		SendMsg(
			MessageFormatter.PrepareHeader(
					customerID,
					"",
					this.kfzNumber,
					"SSL",
					UUID.randomUUID().toString())+
			MessageFormatter.PrepareBody(
					new String[]
					{	"File|Android||" +
						fileName +
						"|4096|0"} ),
					false,
					true);
		
		try {
			File filesDir = this.getApplicationContext().getFilesDir();
			// Drops a permit left over from an earlier transfer, so that only a file finished
			// after this request counts. The file block case releases fileRecieved for any file
			// other than "dParameter".
			fileRecieved.tryAcquire(1, TimeUnit.NANOSECONDS);
			if(fileRecieved.tryAcquire(30, TimeUnit.SECONDS))	{
				// The first keystore alone only returns true; the SSL reconnect waits until the
				// second file also exists.
				if (new File(filesDir, "MPCPrivateKeystore.bks").exists() && new File(filesDir, "MPCTrustKeystore.bks").exists())	{
					mReinit(true, 0);
				}
				return true;
			}
		} catch (InterruptedException e) {
			Log.e(Tag, "Thread sleep interrupted: " + e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Replaces the persistent status notification. Online text fills the [FNr] and [KNr]
	 * placeholders with the driver and vehicle numbers, and tapping the notification opens
	 * StartscreenActivity in a new task. While logged in, the same notification makes the service
	 * a foreground service. mLogOut leaves the foreground but keeps the notification.
	 */
	private void SwitchStatusNotification()	{
		nmgr.cancel(statusNotificationID);
		
		Notification notification = new Notification();
		notification.icon = (loggedIn ? R.drawable.notification_online : R.drawable.notification_offline);
		notification.flags = Notification.FLAG_NO_CLEAR;
		
		Intent intent = new Intent(this, StartscreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		String s;
		
		if(loggedIn)	{
			s = ((String) getText(R.string.Statusbar_Online)).replace("[FNr]", driverNumber).replace("[KNr]", kfzNumber);
		}	else	{
			s = (String) getText(R.string.Statusbar_Offline);
		}
		
		notification.setLatestEventInfo(
				getApplicationContext(),
				getText(R.string.Statusbar_Title),
				s,
				contentIntent);
		
		nmgr.notify(statusNotificationID, notification);
		
		if (loggedIn)	{
			startForeground(statusNotificationID, notification);
		}

	}
	
	/**
	 * Posts the alert notification with the raw sound resource and a blue LED blinking 1000 ms on
	 * and 500 ms off. FLAG_INSISTENT repeats the sound until mStopPlaySound cancels the
	 * notification.
	 */
	private void mStartPlaySound()	{
		Notification notification = new Notification();
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
		notification.sound = Uri.parse("android.resource://de.sellanix.TarisMobile/" + R.raw.sound);

		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 500;
		nmgr.notify(soundNotificationID, notification);
	}
	
	private void mStopPlaySound()	{
		nmgr.cancel(soundNotificationID);
	}
	
	/**
	 * With sendStatus, this sends logout status 13 and waits up to 10 seconds for its "Ok" before
	 * it reports code 4. In every case it then clears the stored driver ID, stops the worker and
	 * message thread, removes the battery and location listeners, and cancels the timer, which
	 * ends pings and GPS. Finally it shows the offline notification. The result is the new
	 * loggedIn value, which is false.
	 */
	private boolean mLogOut(boolean sendStatus){
		if(sendStatus){

			if (serviceWorker.isAlive() == false)	{
				mReinit(true);
			}
			
			mSendStatus("13", "", "", driverNumber, "", "", "", "", "", "", "", "", false);
			try {
				if (isSendingStatus.tryAcquire(10, TimeUnit.SECONDS) && serviceWorker.isAlive()) {
					isSendingStatus.release();
					ListenerHandleCallback(4);
					
				} else	{
					Log.i(Tag, "Logout timed out.");
				}
			} catch (InterruptedException e) {
				Log.e(Tag, "Thread sleep interrupted");
			}
		}
		
		
		editor.putString(res.getString(R.string.Preferences_DriverIDPref), "");
		editor.commit();

		StopWorker();
				
		UnregisterAlerts();
		
		loggedIn = false;
		
		locationManager.removeUpdates(this);
		
		driverNumber = "";	
		// A cancelled Timer cannot be scheduled again, so mReinit(true) creates a new one.
		timer.cancel();
		timer.purge();
		
		
		this.stopForeground(false);
		
		SwitchStatusNotification();
		

		return loggedIn;
	}
	
	/**
	 * Stops the worker and, if StopWork returns true, blocks until a serviceWorkerEnd permit is
	 * free, then puts it back so the next wait can pass too. It then tells the message thread to
	 * stop and wakes it from its msgRecieved wait so it can see the cleared flag.
	 */
	private void StopWorker() {
		
			try {
				if (serviceWorker.StopWork())	{
					Log.i(Tag, "StopWork");
					serviceWorkerEnd.acquire();
					Log.i(Tag, "acquire");
					serviceWorkerEnd.release();
					Log.i(Tag, "release");
				}
			} catch (Exception e) {
				Log.e(Tag, "", e);

			}
			
			try {
				msgThreadWork = false;
				msgRecieved.release();
			} catch (Exception e) {
				Log.e(Tag, "", e);
			}
	}
	
	/**
	 * Handles one incoming message on the main thread. The text is split on its field separator,
	 * and field 0 selects the case. The result is true only when the ping or job case queued its
	 * reply; every other case returns false.
	 */
	private synchronized boolean mWorkWithMessage(Message message) throws IOException{
		
		boolean bReturn = false;
		
		if (message ==null)	{
			bReturn = false;
		}	else	{
			
			String[] dataStorage;
			
			dataStorage = message.msg.split("\u00a9");
			
			int nr;
			try	{
				// An unknown type gives null from the map, and the resulting unboxing exception is
				// caught, so the message is ignored.
				nr = messageConstantsMap.get(dataStorage[0]);
			}	catch (Exception e)	{
				return bReturn;
			}
			switch (nr)	{
				// The server's ping is answered at once, appended to the queue without a response
				// wait.
				case Constants.PingPongFromServerNumber: { // ping-pong from server
					
					if (serviceWorker.isAlive() == false)	{
						mReinit(true);
					}
					
					bReturn = SendMsg(
							PreparePingPongFromServerMessage(),
							false,
							false);
				}	break;
				
				// Field 1 holds the result and field 2 the status UUID. On "Ok", a permit goes to
				// isSendingStatus for the waiting login, logout or taxi-stand call, and status
				// numbers below 210 (such as 11 or 13) become currentState, while 210, 211 and 213
				// do not. The toast sits 26% of the display height below the centre: a height of
				// 1280 gives 332.
				case Constants.SetStatusNumber: { // acknowledgement of a sent status
					boolean statusOfStateCode = !statusQueue.isEmpty() && statusQueue.containsKey(dataStorage[2]);
					
					if (dataStorage[1].contains("Ok"))	{
						
						this.isSendingStatus.release();
						
						final Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER, 0, (int)(displayHeight*0.26));
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(LayoutInflater.from(getApplicationContext()).inflate(R.layout.ok_toast, null));
						toast.show();

						if (statusOfStateCode && (statusQueue.get(dataStorage[2]) < 210))	{
							currentState = statusQueue.get(dataStorage[2]);
						}
						
						// A saved status counts as known even if statusQueue was cleared at login
						// since it was sent.
						if (savedStatusQueue.containsKey(dataStorage[2]))	{
							savedStatusQueue.remove(dataStorage[2]);
							statusOfStateCode = true;
						}
						
						ListenerHandleCallback(0);


					}	else	{
						// The Toast is shown directly, without posting, because this method runs
						// on the main handler.
						Toast.makeText(
								this,
								"Fehler: " + dataStorage[1],
								Toast.LENGTH_LONG).show();
					}
					
					// A known entry is removed on any reply, Ok or not.
					if (statusOfStateCode)	{
						statusQueue.remove(dataStorage[2]);
					}	else {
						Log.e(Tag, "Unknown state");
					}
				}	break;
					
				// Marks the new job as transmitted, queues its acknowledgement first, and stores
				// it in place of any older copy. Listeners get code 1 if the order overview is on
				// top. After a queued acknowledgement, a transmitted-state status with the current
				// position follows. The accept/reject screen then opens with the job.
				case Constants.JobNumber: { // new job
					Fahrt f = Utils.GetFahrtFromMessage(dataStorage);

					
					if (f != null)	{
						f.Status = res.getInteger(R.integer.TransmittedState);
						bReturn = SendMsg(
								PrepareJobRecievedOKMessage(f),
								false,
								true);

						DbUtils db = new DbUtils(this);
						db.fahrtDelete(f);

						db.fahrtEinfuegen(f);
						db.close();
						
						ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
						if(cn.getClassName().equals("de.sellanix.TarisMobile.Activity.OrderOverviewActivity"))	{
							if(listeners != null)
								for (IMobileServiceCallback listener : listeners.values())
									try {
										listener.handleCallback(1);
									} catch (RemoteException e) {
										Log.e(Tag, "Listener unreachable");
									}
						}
						
						if (serviceWorker.isAlive() == false)	{
							mReinit(true);
						}
						
						if (bReturn)	{
							String TimeText = "";
							String lat = "";
							String lon = "";
							String speed = "";
							if (aktLocation!=null) {
								SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.getDefault());
								d.setTimeZone(TimeZone.getTimeZone("UTC"));
								// The fix time is sent in UTC. Position is in LatLon's
								// degree-minute-second text, and speed is getSpeed's metres per
								// second, truncated.
								TimeText = d.format(aktLocation.getTime());
								lat = LatLon(aktLocation.getLatitude());
								lon = LatLon(aktLocation.getLongitude());
								speed = Integer.toString((int)aktLocation.getSpeed());
							}
							bReturn = SendMsg(
									PrepareStatusmessage(
											Integer.toString(
												res.getInteger(R.integer.TransmittedState)),
											f.UnID,
											Integer.toString(f.FaUnID),
											driverNumber,
											"",
											lat,
											lon,
											speed,
											TimeText,
											"",
											"",
											"",
											false),
									false,
									false);
						}
							
						Intent intent = new Intent(this, OrderAcceptRejectActivity.class);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Utils.schreibeFahrtAnIntent(intent, f);
						this.startActivity(intent);
						break;
						
					}
				}	break;
				

				// The cancellation is acknowledged even when no local job has this ID. A known job
				// gets the current time as its cancel date, and the cancel screen opens.
				case Constants.StornoNumber: { // cancelled job
					String faunid = dataStorage[1];
					SendMsg(PrepareStornoRecievedOKMessage(faunid), false, true);

					DbUtils db = new DbUtils(this);
					Fahrt f = db.holeFahrt(faunid);
					if (f!=null)	{

						f.StornoDate = new Date();
						db.fahrtAendern(f);

						Intent iN = new Intent(this, OrderAcceptStornoActivity.class);
						iN.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Utils.schreibeFahrtAnIntent(iN, f);
						this.startActivity(iN);
					}
					
					db.close();
				}	break;
				
				// Handles one block of the active download and ignores blocks when none is active.
				// Field 1 splits into parts: part 1 is the CRC32 of the decoded block, part 4 is
				// "1" for compressed content, part 5 is the content, and part 0 or part 6 gives
				// the new position. A good block is appended to the ".tmp" file. Then either the
				// next block is requested from currentPos, or the file is finished.
				case Constants.FileBlockRecievedNumber: { // file block
					boolean flagCompession = false;
					if (!Utils.emptyStr(currentFilename))	{
						String[] recievedString = dataStorage[1].split("\u00ae");					
						// Replies with fewer than six parts are ignored, and the download then
						// stays where it was.
						if (recievedString.length >= 6)	{
							String CRC32_CurrentBlock = recievedString[1]; 
							String strContentRaw;
							String strContentDecoded = "";
							byte[] byteArr = null;
							
							if (recievedString[4].equals("1")) flagCompession = true;
							
							strContentRaw = recievedString[5];
							strContentRaw = new String(strContentRaw.getBytes("UTF-8"), "UTF-8");
							// If decompression fails, the decoded text stays empty, so the CRC
							// below is computed over no bytes.
							if (flagCompession)	{
								try	{
									strContentDecoded = Utils.decodeString_CompressedFileBlock(strContentRaw);
								}	catch (Exception e)	{
									Log.e(Tag, "", e);
								}
							}	else	{
								strContentDecoded = Utils.decodeString_FileBlock(strContentRaw);
							}
	
							// The CRC is upper-case hex without leading zeros, so a CRC of
							// 0x0A1B2C3D must arrive as "A1B2C3D" to match.
							String CRC32_AKT = Long.toHexString(Utils.CRC(new ByteArrayInputStream(strContentDecoded.getBytes("UTF-8"))).getValue()).toUpperCase(Locale.getDefault());
	
							if (CRC32_AKT.equals(CRC32_CurrentBlock))	{
								FileOutputStream fs = null;
								
								// Keystore (".bks") content needs a second decoding into raw
								// bytes, and its new position comes from part 6. Other files are
								// written as UTF-8 text, with the position taken from part 0.
								if (this.currentFilename.contains(".bks"))	{										
									byteArr = Utils.decodeString_FileBlockByte(strContentDecoded);
									this.currentPos = Integer.parseInt(recievedString[6]);
								}	else	{
									byteArr = strContentDecoded.getBytes("UTF-8");
									this.currentPos = Integer.parseInt(recievedString[0]);
								}
								
								
								try
								{
									// MODE_APPEND adds each block to the end of the ".tmp" file in
									// arrival order. A failed write is only logged.
									fs = this.openFileOutput(
											this.currentFilename + ".tmp",
											Context.MODE_APPEND);
									fs.write(byteArr);
								}
								 catch (Exception e)
								{ 
									Log.e(Tag, "", e);
								}
								finally	{
									if (fs != null)	{
										fs.close();
									}
								}
							}	else	{
								// On a CRC mismatch currentPos is unchanged, so this asks for the
								// same block again, and the block is not used further.
								SendMsg(
										PrepareStatusmessage(
												"77",
												"",
												"",
												"",
												"File|Android|" + currentVersion + "|" + currentFilename + "|" + Integer.toString(currentBlockSize) + "|" + Integer.toString(currentPos),
												"",
												"",
												"",
												"",
												"",
												"",
												"",
												false),
										true,
										false);
								break;
							}
							
							// The next block is requested unless the new position equals part 2,
							// or a 7-part reply's part 6 equals the decoded byte count. Example:
							// new position 4096 and part 2 8192 asks again from 4096. Position
							// 8192 and part 2 8192 finishes the file.
							if (
									(this.currentPos != Integer.parseInt(recievedString[2])) && 
									((recievedString.length != 7) || 
									(Integer.parseInt(recievedString[6]) != byteArr.length))
								)	{
								SendMsg(
										PrepareStatusmessage(
												"77",
												"",
												"",
												"",
												"File|Android|" + currentVersion + "|" + currentFilename + "|" + Integer.toString(currentBlockSize) + "|" + Integer.toString(currentPos),
												"",
												"",
												"",
												"",
												"",
												"",
												"",
												false),
										true,
										false);
								
							}	else	{
								
								// Finishing copies the first currentPos bytes of the ".tmp" file
								// into a buffer of exactly that size.
								FileInputStream fs = this.openFileInput(this.currentFilename + ".tmp");
								
								byte[] bIn = new byte[this.currentPos];
								
								fs.read(bIn);
								fs.close();
								
								// Any earlier copy is deleted first, so the append below starts a
								// fresh file.
								for (String file : this.fileList())
								{
									if (file.equals(currentFilename))
									{
										this.deleteFile(file);
									}
								}
								
								FileOutputStream fsNew = this.openFileOutput(this.currentFilename, Context.MODE_APPEND);
								
								fsNew.write(bIn);
								
								fsNew.close();
								
								this.deleteFile(this.currentFilename + ".tmp");
								
								// A "dParameter" file is applied at once and releases nothing; any
								// other file releases fileRecieved for DownloadSSLFile.
								if (this.currentFilename.equals("dParameter"))	{
									ReadSettings();
									this.areas.readAreas();
								} else
									this.fileRecieved.release();
							}
						}
					}
				}	break;
				
				// Stores the taxi-stand list sent as JSON in part 0 and tells listeners with code
				// 2.
				case Constants.GetTaxiStandNumber:	{ // taxi stand list
					String[] recievedString = dataStorage[1].split("\u00ae");
					
					if (recievedString.length > 0)	{
						JsonData data = Utils.JsonAnalyser(recievedString[0]);
						DbUtils db = new DbUtils(this);
						db.InsertTaxiStands(data);
						db.close();
						ListenerHandleCallback(2);
					}
				}	break;
					
				// Part 0 is the date ("dd.MM.yyyy HH:mm"), part 1 the text and part 2 the message
				// ID. The receipt is queued first, and the Fahrt's Datum and Unterschrift fields
				// carry the date and text to MessageActivity. An unparsable date stops here after
				// the receipt was sent, and no screen opens.
				case Constants.MessageNumber:	{ // text message
					String[] recievedString = dataStorage[1].split("\u00ae");
					
					if (recievedString.length > 0)	{
						SendMsg(PrepareMessageRecievedOKMessage(recievedString[2]), false, true);
						Intent iN = new Intent(this, MessageActivity.class);

						iN.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Fahrt f = new Fahrt();
						
						try	{
							f.Datum = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).parse(recievedString[0]);
						}	catch (ParseException e)	{
							return bReturn;
						}

						f.Unterschrift = recievedString[1];

						Utils.schreibeFahrtAnIntent(iN, f);
						this.startActivity(iN);
					}
				}	break;
					
				// Updates the taxi-stand login state from a JSON list. Item 0 equal to
				// "angemeldet" means logged in, item 1 is the stand name, and item 2 is the time,
				// or the current "HH:mm" when absent. A logout keeps the earlier name and time.
				// Listeners get code 1, and a green or red Toast shows the result.
				case Constants.TaxiStandStateNumber:	{ // taxi stand login state
					String[] recievedString = dataStorage[1].split("\u00ae");
					
					if (recievedString.length > 0)	{
						JsonData data = Utils.JsonAnalyser(recievedString[0]);
						Vector<JsonData> dataList = data.getDataList();
						this.taxiStandLoggedin = dataList.get(0).getData().equals("angemeldet");
						if (this.taxiStandLoggedin == true)	{
							this.taxiStandName = dataList.get(1).getData();
							if(dataList.size() > 2)	{
								taxiStandDate = dataList.get(2).getData();
							}	else	{
								SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
								taxiStandDate = f.format(new Date());
							}
						}
						this.ListenerHandleCallback(1);
					
						new Handler(getMainLooper()).post(new Runnable() {
							public void run() {
								
								View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.taxi_stand_toast, null);
								TextView text = (TextView) layout.findViewById(R.id.TaxiStandToastTextView);
								
								text.setText(taxiStandName + (taxiStandLoggedin ? "\nangemeldet" : "\nabgemeldet"));

								// mutate() gives this view its own drawable, so the colour change
								// does not reach other views that share the background resource.
								GradientDrawable gd = (GradientDrawable) text.getBackground().mutate();							
								gd.setColor(taxiStandLoggedin ? getResources().getColor(R.color.toast_green) : getResources().getColor(R.color.toast_red));
								gd.invalidateSelf();
								
								final Toast toast = new Toast(getApplicationContext());
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.setView(layout);
								toast.show();
							}
						});
					}
				}	break;

			}
		}
	
		return bReturn;
	}	
	
	private boolean mSendStatus(
			String StatusNR,
			String JobGUID,
			String JobFahrtID,
			String FahrerNr,
			String Nutzdaten,
			String lat,
			String lon,
			String speed,
			String Time,
			String Kosten,
			String Ortsname,
			String Fehlercode,
			boolean saveMessage) {

		// Drains all leftover permits so that a later wait on isSendingStatus only succeeds
		// after the server acknowledges this status. The SetStatus case releases a permit on
		// each "Ok".
		// Without the drain, an old permit would make a login or logout look acknowledged.
		this.isSendingStatus.drainPermits();
		
		// The wait flag makes EnqueMessage place the status before the first queued entry that is
		// neither an Ok reply nor a SetStatus message.
		return SendMsg(
				PrepareStatusmessage(
						StatusNR,
						JobGUID,
						JobFahrtID,
						FahrerNr,
						Nutzdaten,
						lat,
						lon,
						speed,
						Time,
						Kosten,
						Ortsname,
						Fehlercode,
						saveMessage),
				true,
				false);

	}
	
	/**
	 * Every send resets pingPongCounter, so any traffic pushes the next client ping back by
	 * another 12 ticks. wait becomes the Message's response flag, and first puts it at the front
	 * of the queue.
	 */
	private boolean SendMsg(String text, boolean wait, boolean first){
		pingPongCounter = 0;
		return EnqueMessage(new Message(text, wait), first);
	}
	
	/**
	 * Queues the taxi-stand request with the wait flag. The result tells whether an
	 * isSendingStatus permit became free within 7 seconds, and that permit is put back. A timeout
	 * shows a Toast on the main looper.
	 */
	private boolean mSendGetTaxiStand() {
		boolean ret = false;
		
		SendMsg(PrepareGetTaxiStandMessage(), true,false);
		try {
			if (isSendingStatus.tryAcquire(7, TimeUnit.SECONDS)) {
				ret = true;
				isSendingStatus.release();
				
			}	else	{
				
				new Handler(getMainLooper()).post(new Runnable() {
					public void run() {
						Toast t = Toast.makeText(MobileService.this, R.string.TimeoutMessage, Toast.LENGTH_LONG);
						t.show();
					}
				});
			}
		} catch (InterruptedException e) {
		}	
		return ret;
	}
	
	/**
	 * Binder for bound clients. Most methods forward to the service's m* methods or return fields
	 * read by other threads.
	 */
	private IMobileService.Stub mBinder = new IMobileService.Stub()	{
		
		@Override
		public boolean reinit() {
			return mReinit(true);
		}
		
		@Override
		public boolean logIn(String driverNumber, String VersionNumber, int needSSLFiles) throws RemoteException	{
			return mlogIn(
					driverNumber, 
					VersionNumber,
					needSSLFiles);
		}
		
		@Override
		public boolean logOut() throws RemoteException	{
			return mLogOut(true);
		}
		
		// Only the first of overlapping start calls plays the sound. Example: start, start, stop
		// leaves the count at 1 and the sound running.
		@Override
		public void startPlaySound() throws RemoteException	{
			if (playSoundCount++ == 0)
				mStartPlaySound();
		}
		
		@Override
		public void stopPlaySound() throws RemoteException	{
			// The post-decrement stops the sound when the count goes from 1 to 0. A stop without a
			// start (0 to -1) is reset to 0.
			if (playSoundCount-- == 1)
				mStopPlaySound();
			else if(playSoundCount <0)
				playSoundCount = 0;
		}
		
		@Override
		public boolean sendStatus(
				int Statusnum,
				String Statustext,
				String StatusExtras,
				boolean saveMessage) throws RemoteException	{
			
			// StatusExtras must split into at least 12 parts, or nothing is sent and the result is
			// false. Parts 3 and 6 to 9 are not used: the service's driver number and the current
			// UTC time are filled in instead. True means the status was queued, not acknowledged.
			String[] arrTemp = null;
			if(!Utils.emptyStr(StatusExtras))	{
				arrTemp = StatusExtras.split("\u00ae",12);
			}
			
			if (arrTemp == null || arrTemp.length < 12)	{
				return false;
				
			}	else	{

				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.getDefault());
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				String timeText = f.format(new Date());
				mSendStatus(
						arrTemp[0],
						arrTemp[1],
						arrTemp[2],
						driverNumber,
						arrTemp[4],
						arrTemp[5],
						"",
						"",
						"",
						timeText,
						arrTemp[10],
						arrTemp[11],
						saveMessage);
				
				
				return true;
			}
		}
		
		@Override
		public boolean sendGetTaxiStand() throws RemoteException	{
			return mSendGetTaxiStand();
		}
		
		// Cancels every notification of the app, including the status, sound and job
		// notifications.
		public void DeleteStatusNotification()	{
			nmgr.cancelAll();
		}
		
		@Override
		public boolean IsLoggedIn()	{
			return loggedIn;
		}
		
		@Override
		public boolean isGpsAvailable()	{
			return gpsAvailable;
		}
		
		@Override
		public boolean isInternetAvailable()	{
			return internetAvailable;
		}
		
		@Override
		public boolean isTaxiStandLoggedin()	{
			return taxiStandLoggedin;
		}
		
		@Override
		public String getTaxiStandName()	{
			return taxiStandName;
		}
		
		@Override
		public String getTaxiStandDate()	{
			return taxiStandDate;
		}
		
		@Override
		public void addListener(IMobileServiceCallback Listener, String Key)	{
			synchronized(listeners)	{
				// A second listener under the same key replaces the first.
				listeners.put(Key, Listener);
			}
		}
				
		@Override
		public void removeListener(String Key)	{
			synchronized(listeners)	{
				listeners.remove(Key);
			}
		}
		
		@Override
		public int GetCurrentState()	{
			synchronized (Integer.valueOf(currentState))	{
				return currentState;
			}
		}
		
		// Requests a file from startPos with the given block size through a status 77 message. The
		// file block case then continues block by block on the shared download state. A non-zero
		// startPos keeps the existing ".tmp" file, so a resumed download appends to it.
		@Override
		public void downloadFile(String Version, String Filename, int Blocksize, int startPos)	{
			currentFilename = Filename;
			currentVersion = Version;
			currentBlockSize = Blocksize;
			currentPos = startPos;
			// A download from the start drops the blocks of an earlier one that did not finish.
			if (startPos == 0)
				deleteFile(Filename + ".tmp");
			SendMsg(
					PrepareStatusmessage(
							"77",
							"",
							"",
							"",
							"File|Android|" + Version + "|" + Filename + "|" + Integer.toString(Blocksize) + "|" + Integer.toString(startPos),
							"",
							"",
							"",
							"",
							"",
							"",
							"",
							false),
					true,
					false);
		}
		
		// Job notifications use the job's FaUnID as their notification ID.
		public void cancelJobNotification(int FaUnID) throws RemoteException	{
			nmgr.cancel(FaUnID);
		}
		
		@Override
		public List<String> GetAreas() throws RemoteException	{
			return areas.getAreaTextList();
		}
		
		@Override
		public String GetAreaValue(String areaText) throws RemoteException	{
			return areas.getArea(areaText);
		}
		
		@Override
		public void sendJsonData(String jsonData, String orderFaUnID) throws RemoteException {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.getDefault());
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			String timeText = f.format(new Date());
			// Sent as status 200 with the JSON as payload and the job ID in the trip field,
			// without saving for resend.
			mSendStatus("200", "", orderFaUnID, driverNumber, jsonData, "", "", "", "", timeText, "", "", false);
		}

		@Override
		public void setDisplaySize(int width, int height) throws RemoteException {
			displayWidth = width;
			// displayHeight sets the offset of the Ok toast in the SetStatus case and stays 0
			// until this is called.
			displayHeight = height;
		}
	};
	
	/**
	 * Needs no keystores, so the new worker uses SSL whenever SSL is enabled.
	 */
	private boolean mReinit(boolean reinitTimer)	{
		return mReinit(reinitTimer, 0);
	}
	
	/**
	 * Rebuilds the connection: reloads the preferences, stops the old worker and message thread,
	 * builds and starts a new worker, starts a new message thread, and restarts the timer if
	 * asked. While a rebuild is running, the reinit flag makes further calls return false at once.
	 * The result is false also when the worker cannot be built.
	 */
	private boolean mReinit(boolean reinitTimer, int needSSLFiles)	{
		
		if (!reinit) {
			reinit = true;
			Log.i(Tag, "reinit Service called");
			LoadPreferences();
			
			StopWorker();
			
			// A pending keystore download (needSSLFiles > 0) forces a plain connection, because
			// the keystores are not there yet.
			boolean bReturn = NewMobileServiceWorker(sslEnabled && (needSSLFiles == 0));
			if (bReturn)	{
				serviceWorker.start();
				
				try {
					// Takes back at most one leftover msgRecieved permit, such as the one
					// StopWorker released for the old thread, so the new thread does not start on
					// that stale wake-up.
					msgRecieved.tryAcquire(1, TimeUnit.NANOSECONDS);
				} catch (InterruptedException e) {
					Log.e(Tag, "",e);
				}
				
				msgThreadWork = true;
				msgThread = new Thread(new Runnable() {
					@Override
					public void run() {
						MessageThreadWork();
					}
				});
				msgThread.start();
				
				
				if (reinitTimer)
				{
					timer.cancel();
					timer = new Timer();
					// First run after 1 ms, then every 5000 ms.
					timer.schedule(NewTimerTask(), 1, 5000);
				}
				bReturn = true;
			}
			// Cleared even when the worker could not be built, so a later call can try again.
			reinit = false;
			return bReturn;
			
		} else {
			return false;
		}
		
	}
	
	/**
	 * Loops until StopWorker clears msgThreadWork. When the worker reports a message, handling is
	 * posted to the main thread and this thread waits on workWithMessageDone, so messages are
	 * handled one at a time and in order. With no message, it blocks on msgRecieved until the
	 * worker, StopWorker or the timer's periodic reset releases it.
	 */
	private void MessageThreadWork()	{
		Log.i("MessageThread", "Start");
		
		while(msgThreadWork)	{
			if(serviceWorker.MessageAvailable())	{
				
				handler.post(new Runnable() {
					public void run() {
						try	{
							if(null != serviceWorker)	{
								mWorkWithMessage(serviceWorker.ReadMessage());
							}
							// Skipped when handling throws, and the thread then stays blocked
							// until the timer's periodic release.
							workWithMessageDone.release();
						}
						catch (Exception e)	{
							Log.e("MessageThread", "", e);
						}
					}
				});

				try	{
					workWithMessageDone.acquire();
				}
				catch (Exception e)	{
					Log.e("MessageThread", "", e);
				}
				
			}	else	{
				try	{
					msgRecieved.acquire();
					Log.i("MessageThread", "msgRecieved - Notify");
				}	catch (Exception e)	{
					Log.e("MessageThread", "", e);
				}
			}
		}
		Log.i("MessageThread", "End");
	}
	
	/**
	 * Each tick runs on the main handler. It tracks connectivity, releases the semaphores about
	 * every 65 seconds, and, while logged in with no status waiting for its Ok, sends GPS
	 * positions and client pings.
	 */
	private TimerTask NewTimerTask()	{
		return new TimerTask()	{
			
			@Override
			public void run()	{
				handler.post(new Runnable()	{
					public void run()	{
						try	{
							// cm starts out null, and getActiveNetworkInfo can return null, so the
							// first tick and any tick without a network end in the catch block
							// below.
							if (cm.getActiveNetworkInfo().isConnectedOrConnecting() != internetAvailable)	{
								internetAvailable = !internetAvailable;
								
								if (internetAvailable == true)	{
									
									if (serviceWorker.isAlive() == false)	{
										// After a reconnect only the worker is restarted; this
										// timer keeps running, so it is not replaced.
										mReinit(false);
									}
									
								}

								ListenerHandleCallback(3);

							}
						} catch (Exception e)	{
							
							// cm is set here, so later ticks use the normal path. A missing active
							// network turns internetAvailable to false only once and tells
							// listeners with code 3.
							cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo info = cm.getActiveNetworkInfo();
							
							if ((info == null) && (internetAvailable != false)) {
								
								internetAvailable = !internetAvailable;
								
								ListenerHandleCallback(3);
							}
						}
						
						
						// Releases all three semaphores so that a thread stuck on a missed release
						// can move on.
						semaphoreResetCounter++;
						if(semaphoreResetCounter > semaphoreResetIntervall)	{
							workWithMessageDone.release();				
							msgRecieved.release();							
							msgToSend.release();
							
							semaphoreResetCounter = 0;
						}
						
						try {
							// Checks for a permit without keeping it, so GPS and pings wait while
							// a status is still unacknowledged.
							if (loggedIn && isSendingStatus.tryAcquire(1, TimeUnit.NANOSECONDS))	{
								isSendingStatus.release();
								
								if (gpsIntervall > 0) {
									gpsCounter++;
									
									// With gpsIntervall 6, a position is due every 6 ticks (30
									// seconds). Without a fix the counter is not reset, so the
									// first fix goes out on the next tick. An unchanged position
									// is not sent, but the counter is still reset.
									if (gpsCounter >= gpsIntervall) {
										
										if(aktLocation != null) {
											gpsCounter = 0;
											
											
											if((lastLocation == null) || (!(aktLocation.getLatitude() == lastLocation.getLatitude() && aktLocation.getLongitude() == lastLocation.getLongitude()))) {											
												SendMsg(PrepareGPSMessage(aktLocation), false, false);
											}
										}
									}
								}
								
								pingPongCounter++;
								// The ping goes out through SendMsg, which resets pingPongCounter
								// to 0.
								if (pingPongCounter >= pingPongIntervall)	{
									SendMsg(PreparePingPongFromKlientMessage(), true, false);
								}
							}

						} catch (InterruptedException e) {
							Log.e(Tag, "", e);
						}

					}
				});
				
			}
		};
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering it delivers the current battery
	 * state at once. The flag lets UnregisterAlerts skip receivers that are not registered.
	 */
	private void RegisterAlerts() {
		registerReceiver(lowBatteryReceiver, lowBatteryFilter); 
		registerReceiver(batteryChangedReceiver, batteryChangedFilter);
		
		alertsRegister = true;
	}
		
	public void UnregisterAlerts() {
		if (alertsRegister)	{
			unregisterReceiver(lowBatteryReceiver); 
			unregisterReceiver(batteryChangedReceiver);
			alertsRegister = false;
		}

	}
	
    /**
     * GPS switched off is reported as status 211, saved for resend, and listeners get code 5.
     */
    @Override
    public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER))	{
                    mSendStatus("211", "", "", driverNumber, "", "", "", "", "", "", "", "", true);
                    this.gpsAvailable = false;

                    ListenerHandleCallback(5);
            }
    }
    
    /**
     * GPS switched on is reported as status 210, saved for resend, and listeners get code 5.
     */
    @Override
    public void onProviderEnabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER))	{
                    mSendStatus("210", "", "", driverNumber, "", "", "", "", "", "", "", "", true);

                    gpsAvailable = true;

                    ListenerHandleCallback(5);
            }
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
	
	/**
	 * The fix is only stored here; the timer decides when to send it.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		aktLocation = loc;
	}
	
	
	/**
	 * Turns decimal degrees into degrees (three digits), minutes (two) and seconds with one
	 * decimal. Example: 52.5163 gives 52 degrees, 30 minutes (0.5163 × 60 = 30.978) and (0.5163 −
	 * 0.5) × 3600 = 58.68 seconds, so "0523058.7". DecimalFormat uses the default locale's decimal
	 * separator, which PrepareGPSMessage strips.
	 */
	private String LatLon(double d)	{
		String strReturn = "";
		
		int Grad = (int) Math.abs(d);
		int Minuten = (int) Math.abs((d - Grad) * 60);
		double Sekunden = ((d - Grad) - (Minuten / 60.0)) * 3600;
		
		DecimalFormat twoDigits = new DecimalFormat("00");
		DecimalFormat threeDigits = new DecimalFormat("000");
		DecimalFormat secondsFormat = new DecimalFormat("00.0");
		
		strReturn = threeDigits.format(Grad) + twoDigits.format(Minuten) + secondsFormat.format(Sekunden);
			
		return strReturn;
	}

	/**
	 * Calls every registered listener with the command code. This class uses 0 for a status Ok, 1
	 * for a job or taxi-stand update, 2 for stored taxi stands, 3 for a connectivity change, 4 for
	 * a logout Ok, 5 for a GPS change and 6 for a lost connection. An unreachable listener is
	 * logged and stays registered.
	 */
	private void ListenerHandleCallback(int command) {
		if ((listeners != null) && (listeners.size() > 0))	{
			for (Map.Entry<String, IMobileServiceCallback> entry : listeners.entrySet())	{
				try {
					entry.getValue().handleCallback(command);
				} catch (RemoteException e) {
					Log.e(Tag, "Listener unreachable");
				}
			}
		}
	}

	
	/**
	 * Builds a SetStatus message with 12 body fields in a fixed order. With SSL enabled, the
	 * header carries empty customer ID and password. A non-numeric StatusNR throws from parseInt
	 * before anything is recorded or queued.
	 */
	private String PrepareStatusmessage(
			String StatusNR,
			String JobGUID,
			String JobFahrtID,
			String FahrerNr,
			String Nutzdaten,
			String lat,
			String lon,
			String speed,
			String Time,
			String Kosten,
			String Ortsname,
			String Fehlercode,
			boolean saveMessage) {


		String uuid = UUID.randomUUID().toString();

		
		// Each status gets a fresh UUID as message ID. The server's acknowledgement carries it
		// back in field 2, which the SetStatus case uses to find the status number.
		statusQueue.put(uuid, Integer.parseInt(StatusNR));

		// The saved copy has the same UUID and text as the message returned, so a resend after
		// login is matched by the same acknowledgement.
		if (saveMessage)
			savedStatusQueue.put(uuid, MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "SetStatus", uuid) +
													MessageFormatter.PrepareBody(new String[] {StatusNR, JobGUID, JobFahrtID, FahrerNr, Nutzdaten, lat, lon, speed, Time, Kosten, Ortsname, Fehlercode}));

		return MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "SetStatus", uuid) +
				 MessageFormatter.PrepareBody(new String[] {StatusNR, JobGUID, JobFahrtID, FahrerNr, Nutzdaten, lat, lon, speed, Time, Kosten, Ortsname, Fehlercode});
	}
	
	/**
	 * The same header rule holds for the messages below: customer ID and password only without
	 * SSL. Each message type is named by its fourth argument.
	 */
	private String PrepareGetTaxiStandMessage()	{
		return MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "GetTaxiStand") +
				 MessageFormatter.PrepareBody(new String[] {});
	}
	
	private String PreparePingPongFromServerMessage()	{
		return MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "Ping-Pong from Server") +
				 MessageFormatter.PrepareBody(new String[] {});
	}
	
	private String PrepareJobRecievedOKMessage(Fahrt job)	{
		return MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "Auftrag") +
				 MessageFormatter.PrepareBody(
						 new String[] {job.UnID});
	}
	
	private String PrepareMessageRecievedOKMessage(String messageID)	{
		return MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "SMS") +
				 MessageFormatter.PrepareBody(new String[] {messageID});
	}
	
	private String PrepareStornoRecievedOKMessage(String FaUnID)	{
		
		// The body holds the driver number, the cancelled job ID and the fixed value "38".
		return MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "Storno") +
				 MessageFormatter.PrepareBody(
						 new String[] {driverNumber,
						 FaUnID, "38"});
	}
	
	private String PreparePingPongFromKlientMessage()	
	{
		return MessageFormatter.PrepareHeader((sslEnabled?"":customerID), (sslEnabled?"":password), kfzNumber, "Ping-Pong from Klient") +
		 MessageFormatter.PrepareBody(new String[] {});
	}

	/**
	 * Builds the position message. Latitude and longitude are LatLon text without separators
	 * ("0523058.7" becomes "05230587"), and speed is in km/h (10 m/s gives 36). The direction
	 * comes from the fix's bearing, or else from the final bearing from lastLocation. If there is
	 * no lastLocation, the exception is caught and the previous direction, initially "0.0", is
	 * sent again.
	 */
	private String PrepareGPSMessage(Location loc) {
		String Latitude = "", Longitude = "", Speed = "", Time = "";
		Latitude = LatLon(loc.getLatitude()).replace(".", "").replace(",", "");
		Longitude = LatLon(loc.getLongitude()).replace(".", "").replace(",", "");
		Speed = Integer.toString((int)(Math.abs(loc.getSpeed() * 3.6)));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS", Locale.getDefault());
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Time = f.format(loc.getTime());
		
		try {
			if (loc.hasBearing()) {
				direction = Integer.toString((int)loc.getBearing());
			}
			else {
				float[] results = new float[3];
	
				Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), loc.getLatitude(), loc.getLongitude(), results);
			
			    
				// Only after moving more than 1 m; the bearing (-180..180) becomes 0..360 clockwise
				// from north, as getBearing gives it.
				if (results[0] > 1)
					direction = Integer.toString(
						(results[2] < 0) ? 
							360 + (int)results[2] :
							((int)results[2])
					    );
			}
		}	catch (Exception e)	{
		}

		// Becomes the reference for the timer's unchanged-position check and for the next derived
		// bearing.
		lastLocation = loc;
		// Unlike the other messages, the header keeps the customer ID even with SSL; only the
		// password is left out.
		return MessageFormatter.PrepareHeader(customerID, (sslEnabled?"":password), kfzNumber, "GPS") +
		        MessageFormatter.PrepareBody(new String[] {Latitude, Longitude, Speed, Time, direction});
	}

	/**
	 * Restarts the worker if the network is thought to be up but the worker is not alive. Then,
	 * under the queue's lock: a first message goes to the front. A waiting message in a non-empty
	 * queue goes after the leading run of Ok and SetStatus entries: for [SetStatus, GPS] it lands
	 * at index 1. A client ping is dropped if one is already queued. Anything else is appended.
	 * The result is true on every path.
	 */
	private boolean EnqueMessage(Message msg, boolean first) {
			if(internetAvailable && !serviceWorker.isAlive())
				mReinit(true);
		
			synchronized (sendingQueue) {
			boolean bReturn;
			if (first)	{
				sendingQueue.add(0, msg);
				bReturn = true;
			} else {
				if(msg.waitforResponse && sendingQueue.size() > 0) {
					int x = 0;
					boolean addSQ = true;
					if(msg.msg.contains("Ping-Pong from Klient"))	{
						
						for( x = 0; x < sendingQueue.size(); x++)	{
							if(sendingQueue.get(x).msg.contains("Ping-Pong from Klient")) {
							addSQ = false;
							break;
							}
						}
					}else{
						for(x = 0; (x < sendingQueue.size()); x++)
							if(!(sendingQueue.get(x).msg.contains("Ok")) && !(sendingQueue.get(x).msg.contains("SetStatus")))
								break;
					}
					
					if(addSQ) sendingQueue.add(x,msg);
					bReturn = true;
						
				}	else	{
					bReturn = sendingQueue.add(msg);
						
				}
			}
			
			
			// Released for every call, including a dropped ping, so the worker wakes and checks
			// the queue.
			msgToSend.release();
			
			return bReturn;
		}
	}
    
}
