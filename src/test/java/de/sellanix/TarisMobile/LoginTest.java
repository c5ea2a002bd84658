/*
 * Runs the real login, settings download, logout and keep-alive paths through the AppHost rule.
 * The rule supplies the app context, a local stub server that records every message the client
 * sends, and a binder to the background service. Each test acts on a screen or on the server, then
 * checks what the server received, what the service reports or what the status notification shows.
 * Waits poll with a limit in seconds, so a slow network thread shows up as a timeout instead of a
 * hang.
 */
package de.sellanix.TarisMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import de.sellanix.TarisMobile.Activity.MenuListActivity;
import de.sellanix.TarisMobile.Activity.OrderOverviewActivity;
import de.sellanix.TarisMobile.Activity.StartscreenActivity;
import de.sellanix.TarisMobile.Activity.StatusTableActivity;
import de.sellanix.TarisMobile.Obj.Fahrt;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 16 and 19: log in, the settings file, log out, keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Reads the service's status notification, which has id 10; it can be null until the service
	 * posts it, so the wrong-password test waits for it before reading its icon.
	 */
	private Notification statusNotification() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
	}

	/**
	 * Collects, in arrival order, the offset asked for in each status 77 request: body field 4
	 * with everything up to its last pipe removed, so a field ending in "|4096" yields "4096".
	 */
	private List<String> fileRequests() {
		List<String> positions = new ArrayList<>();
		// Locks the server's list during the loop, so entries the server side appends at the same
		// time cannot break the iteration.
		synchronized (host.server.received) {
			for (String message : host.server.received) {
				if (AppHost.isStatus("77").test(message))
					positions.add(AppHost.body(message)[4].replaceAll(".*\\|", ""));
			}
		}
		return positions;
	}

	@Test
	public void loginSendsStatus11GoesOnlineAndOpensTheOverview() throws Exception {
		host.loginAndOpen(OrderOverviewActivity.class);
		// Waits up to 5 seconds for a status 11 message and returns its body fields; field 3 must
		// hold the number entered at login and field 4 the client's identification string.
		String[] login = host.status("11", 5);
		assertEquals("1234", login[3]);
		assertEquals("TarisMobileAndroid 1.0.4", login[4]);
		assertTrue(host.binder.IsLoggedIn());
		assertEquals(R.drawable.notification_online, statusNotification().icon);
	}

	@Test
	public void wrongPasswordTimesOutAndStaysOnTheStartScreen() throws Exception {
		// Stores a password the stub does not accept; the test then expects the client's timeout
		// toast, not an error reply.
		host.prefs().edit().putString("Passwd", "falsch").commit();
		StartscreenActivity start = host.launch();
		host.tapLogin(start, "1234");
		// The 20-second limit leaves room for the client's own login timeout to run out before the
		// toast is checked.
		host.waitFor(() -> host.app.getString(R.string.TimeoutMessage).equals(ShadowToast.getTextOfLatestToast()), 20);
		host.waitFor(() -> statusNotification() != null, 5);
		assertFalse(host.binder.IsLoggedIn());
		// A failed login must leave the start screen open and the service offline.
		assertFalse(start.isFinishing());
		assertEquals(R.drawable.notification_offline, statusNotification().icon);
	}

	@Test
	public void settingsFileArrivesInPlainAndGzippedBlocksAndFillsThePreferences() throws Exception {
		// A download that broke off earlier left its blocks behind.
		Files.write(new File(host.app.getFilesDir(), "dParameter.tmp").toPath(), "<configuration>".getBytes());
		// The stub serves the settings file in two blocks, so a fresh download asks for offsets 0
		// and 4096; the leftover temp file written above must not change the first offset.
		host.loginWithSettings();
		assertEquals(List.of("0", "4096"), fileRequests());
		// The stored file must match the stub's source byte for byte, which shows the gzipped
		// block was inflated and both blocks were joined in order.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/dParameter").toPath()),
				Files.readAllBytes(new File(host.app.getFilesDir(), "dParameter").toPath()));
		// These preferences and the area and status lookups below are all filled from the parsed
		// settings file.
		assertEquals("10", host.prefs().getString("GPSIntervall", ""));
		assertEquals("B|R", host.prefs().getString("DialogPrice", ""));
		assertEquals("4711", host.prefs().getString("UntID", ""));
		assertTrue(host.binder.GetAreas().contains("Kreuzberg"));
		assertEquals("105", host.binder.GetAreaValue("Kreuzberg"));
		assertEquals("Besetzt", Utils.GetStatusDetailsFromValue(23, host.app).statusText);
	}

	@Test
	public void aBlockWithABadCrcIsAskedForAgainAndTheFileStaysWhole() throws Exception {
		// Spoils the checksum of the next block the stub sends, so the client must ask for offset
		// 0 again before going on, giving 0, 0, 4096.
		host.server.corruptNextBlock = true;
		host.loginWithSettings();
		assertEquals(List.of("0", "0", "4096"), fileRequests());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/dParameter").toPath()),
				Files.readAllBytes(new File(host.app.getFilesDir(), "dParameter").toPath()));
	}

	@Test
	public void logoutSendsStatus13StopsTheWorkerAndGoesOffline() throws Exception {
		OrderOverviewActivity overview = host.loginWithSettings().get();
		shadowOf(overview).clickMenuItem(R.id.LogoutMenuButton);
		// Logout goes out as status 13 and carries the same number as the login.
		assertEquals("1234", host.status("13", 10)[3]);
		host.waitFor(() -> overview.isFinishing(), 15);
		// The screen closes on the logged-out callback, just before the service goes offline.
		host.waitFor(() -> !host.loggedIn() && statusNotification() != null
				&& statusNotification().icon == R.drawable.notification_offline, 5);
		// Logout stores an empty FahrNr; the default "x" would come back if the key were removed
		// instead.
		assertEquals("", host.prefs().getString("FahrNr", "x"));
		// The connection to the stub has to close once the worker stops.
		host.waitFor(() -> host.server.connections() == 0, 10);
		// After logout the app starts the start screen again.
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(StartscreenActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void keepAliveAnswersTheServerPingAndReconnectsForItsOwnPing() throws Exception {
		host.loginWithSettings();
		host.server.push("Ping-Pong from Server");
		// The server's ping has to be echoed back as a command with the same text.
		host.serverGot(AppHost.command("Ping-Pong from Server"), 10);
		// Once the server drops the connection, the client's own ping must open a new one; the
		// long 80-second limit gives that ping time to fire.
		host.server.dropClients();
		host.waitFor(() -> host.server.connections() == 0, 10);
		host.serverGot(AppHost.command("Ping-Pong from Klient"), 80);
		assertEquals(1, host.server.connections());
	}

	/**
	 * Checks that a screen recovered from a failed logout: the latest dialog is gone, the screen
	 * is still open, and a touch outside every view is not consumed.
	 */
	private void assertUsable(Activity screen) {
		host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10);
		assertFalse(screen.isFinishing());
		long now = SystemClock.uptimeMillis();
		assertFalse(screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -1, -1, 0)));
	}

	@Test
	public void aLogoutTheServiceCannotTakeLeavesEachScreenUsable() throws Exception {
		// Makes the binder's logOut call fail, so each screen's logout path meets the failure.
		host.failOnCall("logOut");
		OrderOverviewActivity overview = host.loginAndOpen(OrderOverviewActivity.class);
		shadowOf(overview).clickMenuItem(R.id.LogoutMenuButton);
		assertUsable(overview);
		overview.findViewById(R.id.OrderOverviewGoToStatusTableOverview_Button).performClick();
		StatusTableActivity table = host.open(StatusTableActivity.class);
		shadowOf(table).clickMenuItem(R.id.LogoutMenuButton);
		assertUsable(table);
		// The menu screen is built straight from an intent instead of being opened by a tap.
		MenuListActivity menu = host.build(MenuListActivity.class, new Intent(host.app, MenuListActivity.class)).get();
		menu.findViewById(R.id.MenuLogoutButton).performClick();
		assertUsable(menu);
		// Because every logout failed, the session is still logged in at the end.
		assertTrue(host.loggedIn());
	}

	@Test
	public void aLogoutAfterSeveralAcknowledgedStatusesStillWaitsForItsOwnAnswer() throws Exception {
		// Sends statuses 2 and 4 for one trip, each answered by the server, before logging out.
		OrderOverviewActivity overview = host.loginWithSettings().get();
		Fahrt f = new Fahrt();
		for (int status : new int[] { 2, 4 }) {
			f.Status = status;
			host.binder.sendStatus(status, "", Utils.getExtrasForFahrt(f), false);
		}
		// Waits until the service holds 4 as its current state, so both earlier answers have
		// already arrived.
		host.waitFor(() -> {
			try {
				return host.binder.GetCurrentState() == 4;
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		}, 10);
		// With the server closed, no answer to the logout can arrive; the earlier acknowledgements
		// must not count as that answer, so the overview stays open.
		host.server.close();
		host.logOut();
		assertFalse(overview.isFinishing());
	}
}
