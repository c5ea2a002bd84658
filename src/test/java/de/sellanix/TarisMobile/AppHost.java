/*
 * JUnit rule that stands up the app for a Robolectric test. before() starts the dispatch server,
 * writes login preferences that point at it, and creates MobileService with its binder registered,
 * so every bindService from a screen reaches it. Tests drive screens through launch, tapLogin and
 * open, and check traffic through serverGot, status and received; all of these wait by running the
 * main looper between short sleeps. openForResult must come before returnResult, which reuses the
 * intent it stored. after() destroys every activity built here, logs out and stops the server.
 */
package de.sellanix.TarisMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.EditText;

import de.sellanix.TarisMobile.Activity.OrderOverviewActivity;
import de.sellanix.TarisMobile.Activity.StartscreenActivity;
import dispatch.DispatchServer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part that Robolectric leaves open: the dispatch stand-in on loopback, the settings a
 * driver would have typed, the real MobileService bound, the app started by its launcher intent,
 * and the main looper kept running while the app's own threads wait for the server.
 */
public class AppHost extends ExternalResource {
	public Application app;
	public DispatchServer server;
	/**
	 * Calls on it run the service's own code directly on the calling thread, with no process
	 * boundary in between.
	 */
	public IMobileService binder;
	/**
	 * Both bind registrations use this component, so a bind from any screen is answered with
	 * whichever binder was registered last.
	 */
	private static final ComponentName SERVICE = new ComponentName("de.sellanix.TarisMobile", "de.sellanix.TarisMobile.MobileService");

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The unit ID and password here equal those written into the preferences below.
		server = new DispatchServer(new File("stubs/data"), "4711", "geheim", 0, 0);
		SharedPreferences.Editor prefs = prefs().edit();
		// commit writes synchronously, so the service created below already sees these values. The
		// ports come from the server, so they match wherever it listens.
		prefs.putString("UntID", "4711").putString("Passwd", "geheim").putString("KfzNr", "12")
				.putString("ServNam", "127.0.0.1").putString("ServPort", String.valueOf(server.plainPort()))
				.putString("ServPortSSL", String.valueOf(server.tlsPort())).commit();
		// GPS starts enabled, so a test can switch it off and observe the provider change.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The service is created once here and shared by all screens of the test.
		MobileService service = Robolectric.buildService(MobileService.class).create().get();
		binder = IMobileService.Stub.asInterface(service.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, binder.asBinder());
	}

	/**
	 * Screens that bind from now on reach the real service, except that the named calls fail as
	 * they would with the service's process gone.
	 */
	public void failOnCall(String... names) {
		// Set.of rejects duplicate names with an IllegalArgumentException.
		Set<String> failingCalls = Set.of(names);
		Binder binding = new Binder();
		IMobileService failing = (IMobileService) Proxy.newProxyInstance(IMobileService.class.getClassLoader(),
				new Class<?>[] { IMobileService.class }, (proxy, method, args) -> {
					// DeadObjectException is a RemoteException, the failure a caller sees when the
					// bound process is gone.
					if (failingCalls.contains(method.getName()))
						throw new DeadObjectException();
					// asBinder must return the new Binder, so a screen that asks this binder for
					// its interface finds the proxy again.
					if (method.getName().equals("asBinder"))
						return binding;
					try {
						return method.invoke(binder, args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflection wrapper, so callers see the service's own
						// exception, such as a RemoteException, rather than
						// InvocationTargetException.
						throw e.getCause();
					}
				});
		// Registers the proxy under the interface descriptor, so Stub.asInterface on the screen
		// side returns it from queryLocalInterface instead of the real service.
		binding.attachInterface(failing, "de.sellanix.TarisMobile.IMobileService");
		// Replaces the registration from before(); screens that are already bound keep the real
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, binding);
	}

	public SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The start screen, opened through the manifest's launcher intent. */
	public StartscreenActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return build(StartscreenActivity.class, launcher).get();
	}

	/** Types the driver number and taps Login on the start screen. */
	public void tapLogin(StartscreenActivity start, String driver) {
		((EditText) start.findViewById(R.id.DriverIdEditText)).setText(driver);
		// The click runs on the calling thread; screens it starts are picked up later through open
		// or openController.
		start.findViewById(R.id.LoginButton).performClick();
	}

	/** Logs in from the start screen and opens the order overview it starts. */
	public <T extends Activity> T loginAndOpen(Class<T> expected) {
		// Always logs in as driver 1234.
		tapLogin(launch(), "1234");
		return open(expected);
	}

	/** Logs in, opens the overview and waits until the settings file has landed. */
	public ActivityController<OrderOverviewActivity> loginWithSettings() {
		tapLogin(launch(), "1234");
		ActivityController<OrderOverviewActivity> overview = openController(OrderOverviewActivity.class);
		// MessagesEnabled turning true is taken as the sign that the settings file has been
		// applied; the wait allows up to 20 s.
		waitFor(() -> prefs().getString("MessagesEnabled", "").equals("true"), 20);
		// New settings make the service connect anew; the server reaches the app again once it has.
		waitFor(() -> server.accepted() == 2 && server.connections() == 1, 10);
		return overview;
	}

	/** Opens the activity that the caller started for a result. */
	public <T extends Activity> T openForResult(Activity caller, Class<T> expected) {
		// Takes the next recorded start-for-result from the caller; it is consumed, so a second
		// call sees the one after it.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		if (!request.intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + request.intent.getComponent());
		}
		// Kept for returnResult, which must hand back the same request intent.
		lastRequest = request.intent;
		return build(expected, request.intent).get();
	}

	private Intent lastRequest;

	/** Hands the finished activity's result back to its caller, as Android would. */
	public void returnResult(Activity caller, Activity finished) {
		// Uses the request stored by the last openForResult, so the two calls must pair in that
		// order. idle(0) then runs whatever the result handling posted to the main looper.
		shadowOf(caller).receiveResult(lastRequest, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle(0);
	}

	/** Waits for the app to start an activity of that class, then creates it as Android would. */
	public <T extends Activity> T open(Class<T> expected) {
		return openController(expected).get();
	}

	public <T extends Activity> ActivityController<T> openController(Class<T> expected) {
		// One-slot array so the lambda can hand the found intent out.
		Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent intent;
			// Drains the recorded starts; intents for other classes are consumed along the way, so
			// screens must be asked for in the order the app opens them.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
					next[0] = intent;
					return true;
				}
			}
			return false;
		}, 20);
		return build(expected, next[0]);
	}

	/** Creates the activity as Android would; close() destroys it again, which stops its timers. */
	public <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume until it is visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Recorded so that after() destroys it.
		controllers.add(controller);
		return controller;
	}

	private final List<ActivityController<?>> controllers = new ArrayList<>();

	/** Makes the activity of that class the running task's top, as ActivityManager would report. */
	public void topActivity(Class<?> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, top);
		// Replaces the whole task list with this single task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	public void waitFor(BooleanSupplier condition, int seconds) {
		// Seconds are multiplied as a long, so 20 gives a deadline 20000 ms ahead.
		long until = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the looper runs, so one that already holds returns at
		// once without idling.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > until) {
				throw new AssertionError("timed out after " + seconds + " s");
			}
			idle(20);
		}
	}

	public void idle(long millis) {
		// Running the looper before and after the sleep first runs queued main-thread work. The
		// sleep then gives the app's own threads and the server time, and the second run handles
		// what they posted meanwhile.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the server has received a message that matches; returns it. */
	public String serverGot(Predicate<String> match, int seconds) {
		String[] found = new String[1];
		waitFor(() -> {
			// The server's threads add to this list, so it is read under its lock; the first match
			// in arrival order wins.
			synchronized (server.received) {
				for (String message : server.received) {
					if (match.test(message)) {
						found[0] = message;
						return true;
					}
				}
			}
			return false;
		}, seconds);
		return found[0];
	}

	public boolean loggedIn() {
		try {
			// RemoteException is rethrown unchecked, so this can be used inside conditions and in
			// after().
			return binder.IsLoggedIn();
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	/** Matches a message to the server with that command. */
	public static Predicate<String> command(String name) {
		// A message starting ©©12©SetStatus© splits into empty, empty, 12 and SetStatus, so index
		// 3 is the command. A message with fewer than four fields throws here.
		return m -> m.split("\u00a9")[3].equals(name);
	}

	/** Matches a status with that number sent to the server. */
	public static Predicate<String> isStatus(String number) {
		// body(m)[0] is the first body field, the status number.
		return m -> m.contains("\u00a9SetStatus\u00a9") && body(m)[0].equals(number);
	}

	/** How many messages with that command the server has received. */
	public long received(String command) {
		synchronized (server.received) {
			return server.received.stream().filter(command(command)).count();
		}
	}

	/** The status with that number, as the server received it: its body fields. */
	public String[] status(String number, int seconds) {
		return body(serverGot(isStatus(number), seconds));
	}

	public static String[] body(String message) {
		String[] field = message.split("\u00a9", -1);
		// Limit -1 keeps trailing empty body fields, so a 12-field status body still has index 11
		// when that field is empty.
		return field[field.length - 1].split("\u00ae", -1);
	}

	/** Runs a blocking service call off the main thread while the looper keeps running. */
	public void offMain(Runnable call, int seconds) {
		// The call gets its own thread while the main looper keeps running here, so a call that
		// needs main-thread work can finish. The wait ends when the thread ends, whether the call
		// returned or threw.
		Thread t = new Thread(call);
		t.start();
		waitFor(() -> !t.isAlive(), seconds);
	}

	/** Logs out through the service, off the main thread, as the screens do. */
	public void logOut() {
		offMain(() -> {
			try {
				binder.logOut();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 20);
	}

	/** Logs out if logged in, so that no timer of this service outlives the test, and stops the server. */
	@Override
	protected void after() {
		try {
			// The logout runs before server.close, so it happens while the server is still
			// listening.
			if (loggedIn())
				logOut();
			server.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Destroys every activity made through build, in the order they were created.
		for (ActivityController<?> controller : controllers) {
			try {
				controller.destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
	}
}
