/*
 * Drives the start screen through the shared AppHost rule: each test launches or builds the
 * activity, taps login with a driver number and then reads the message of the newest alert dialog.
 * Blanking "UntID" or "Passwd" in the shared preferences before the tap makes the app refuse the
 * login, and the host's server list staying empty shows that no refused login reached the server.
 * The last test takes the active network away through the shadow ConnectivityManager, which makes
 * the offline warning appear, and then checks that the warning is still shown after the activity
 * is destroyed.
 */
package de.sellanix.TarisMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.sellanix.TarisMobile.Activity.StartscreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start: the launcher opens the start screen, which refuses an incomplete login. */
@RunWith(RobolectricTestRunner.class)
public class StartscreenTest {
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Reads only the newest dialog, so each assertion checks the refusal raised by the tap just
	 * before it.
	 */
	private String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void launcherOpensTheStartScreenAndAnEmptyNumberIsRefused() throws Exception {
		StartscreenActivity start = host.launch();
		assertEquals("1.0.4", ((TextView) start.findViewById(R.id.BuildNoTextView)).getText().toString());
		host.tapLogin(start, "");
		assertEquals(host.app.getString(R.string.StartScreen_EmptyNumber), alertMessage());
		assertFalse(host.binder.IsLoggedIn());
	}

	@Test
	public void loginWithoutCompanyOrPasswordIsRefusedAndTheNumberTakesDigitsOnly() throws Exception {
		host.prefs().edit().putString("UntID", "").commit();
		StartscreenActivity start = host.launch();
		host.tapLogin(start, "12a3");
		// After "12a3" is typed, the field holds "123", so letters are dropped from the driver
		// number; the login is still refused because UntID is empty.
		assertEquals("123", ((EditText) start.findViewById(R.id.DriverIdEditText)).getText().toString());
		assertEquals(host.app.getString(R.string.StartScreen_EmptyLogin), alertMessage());
		// With a company ID set but the password blank, the same EmptyLogin alert appears, so
		// either blank value alone blocks the login.
		host.prefs().edit().putString("UntID", "4711").putString("Passwd", "").commit();
		host.tapLogin(start, "123");
		assertEquals(host.app.getString(R.string.StartScreen_EmptyLogin), alertMessage());
		// Nothing was sent to the server, so both refusals happened before any message went out.
		assertEquals(0, host.server.received.size());
	}

	@Test
	public void theStartScreenWarnsWithoutAConnectionAndStopsPollingOnceClosed() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		ActivityController<StartscreenActivity> start = host.build(StartscreenActivity.class, new Intent(host.app, StartscreenActivity.class));
		View warning = start.get().findViewById(R.id.StartScreenInternetLayout);
		// Removing the network lets the screen's connection check notice it; the warning is shown
		// when its layout height turns to WRAP_CONTENT, and waitFor allows a bound of 5 for that.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.waitFor(() -> warning.getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT, 5);
		// After teardown the network comes back and the host idles for 2500; a height still at
		// WRAP_CONTENT shows that no check ran after destroy to hide the warning again.
		start.pause().stop().destroy();
		shadowOf(cm).setActiveNetworkInfo(network);
		host.idle(2500);
		assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, warning.getLayoutParams().height);
	}
}
