/*
 * Robolectric tests that run the real service against the AppHost dispatch server for device-side
 * features. They cover keystore download and TLS login, GPS position and provider reports, battery
 * state, and start at boot. Each test gets a fresh AppHost through @Rule, so preferences written
 * here apply to that test only. They are committed before the start screen opens.
 */
package de.sellanix.TarisMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.LinearLayout;

import de.sellanix.TarisMobile.Activity.OrderOverviewActivity;
import de.sellanix.TarisMobile.Activity.StartscreenActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18, 20, 21 and 22: SSL keystores and TLS login, GPS reports, battery low, start on boot. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Rule
	public final AppHost host = new AppHost();

	private File keystore(String name) {
		// The app's files directory, where the fetched keystores are expected.
		return new File(host.app.getFilesDir(), name);
	}

	@Test
	public void sslLoginFetchesTheKeystoresLogsInOverTlsAndClearingThemFetchesThemAgain() throws Exception {
		// Set before the start screen opens, so this login asks for the keystores.
		host.prefs().edit().putBoolean("SSLEnabled", true).commit();
		StartscreenActivity start = host.launch();
		host.tapLogin(start, "1234");
		host.open(OrderOverviewActivity.class);
		// Two SSL requests, one for each keystore file.
		assertEquals(2, host.received("SSL"));
		// Each stored file must equal the server's copy byte for byte.
		for (String name : new String[] { "MPCPrivateKeystore.bks", "MPCTrustKeystore.bks" })
			assertArrayEquals(Files.readAllBytes(new File("stubs/data", name).toPath()), Files.readAllBytes(keystore(name).toPath()));
		// The login status 11 as the server got it; body index 3 holds the driver, the slot
		// getExtrasForFahrt leaves empty for orders.
		String login = host.serverGot(m -> m.startsWith("\u00a9\u00a912\u00a9SetStatus\u00a9") && AppHost.body(m)[0].equals("11"), 5);
		assertEquals("1234", AppHost.body(login)[3]);
		assertTrue(host.binder.IsLoggedIn());

		host.logOut();
		assertFalse(host.binder.IsLoggedIn());
		// Cleared so that the count below covers only the second login.
		host.server.received.clear();
		start = host.launch();
		// The menu entry deletes both keystore files, as the next two lines check.
		shadowOf(start).clickMenuItem(R.id.ClearKeystoresMenuButton);
		assertFalse(keystore("MPCPrivateKeystore.bks").exists());
		assertFalse(keystore("MPCTrustKeystore.bks").exists());
		host.tapLogin(start, "1234");
		host.open(OrderOverviewActivity.class);
		assertEquals(2, host.received("SSL"));
		assertTrue(keystore("MPCTrustKeystore.bks").exists());
	}

	@Test
	public void aKeystoreBlockWithABadCrcIsAskedForAgainInTheFormOfTheFirstRequest() throws Exception {
		// The server spoils its next file block, so that block's CRC check fails.
		host.server.corruptNextBlock = true;
		host.prefs().edit().putBoolean("SSLEnabled", true).commit();
		host.tapLogin(host.launch(), "1234");
		host.open(OrderOverviewActivity.class);
		// Body index 4 of status 77 carries the request text; the repeated request must read
		// exactly like the first one.
		assertEquals("File|Android||MPCPrivateKeystore.bks|4096|0", host.status("77", 5)[4]);
		// Despite the spoiled block, the file ends up identical to the server's copy.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/MPCPrivateKeystore.bks").toPath()),
				Files.readAllBytes(keystore("MPCPrivateKeystore.bks").toPath()));
	}

	@Test
	public void keystoresThatThePasswordDoesNotOpenGiveNoLogin() throws Exception {
		// Both keystores are in place beforehand, so no download is needed.
		for (String name : new String[] { "MPCPrivateKeystore.bks", "MPCTrustKeystore.bks" })
			Files.copy(new File("stubs/data", name).toPath(), keystore(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The password written here differs from the one the server was set up with.
		host.prefs().edit().putBoolean("SSLEnabled", true).putString("SSLUntID", "4711").putString("Passwd", "anders").commit();
		StartscreenActivity start = host.launch();
		host.tapLogin(start, "1234");
		// The login ends in the timeout message instead of opening the overview.
		host.waitFor(() -> host.app.getString(R.string.TimeoutMessage).equals(ShadowToast.getTextOfLatestToast()), 20);
		assertFalse(host.binder.IsLoggedIn());
		assertFalse(start.isFinishing());
		// No SSL request is sent, and the next line checks that nothing reaches the server at all.
		assertEquals(0, host.received("SSL"));
		assertEquals(0, host.server.received.size());
	}

	@Test
	public void gpsIsReportedEveryIntervalAndProviderChangesSend211And210() throws Exception {
		// Logs in with the settings applied; get returns the overview activity.
		OrderOverviewActivity overview = host.loginWithSettings().get();
		LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.405);
		fix.setSpeed(10);
		fix.setBearing(90);
		fix.setTime(System.currentTimeMillis());
		// Delivered to the app as a GPS fix.
		shadowOf(locations).simulateLocation(fix);
		String[] gps = AppHost.body(host.serverGot(AppHost.command("GPS"), 20));
		// 52.5° is 52°30′00″ and 13.405° is 13°24′18″, the digits in these two expected fields.
		assertEquals("05230000", gps[0]);
		assertEquals("01324180", gps[1]);
		// 36 is the fix's speed of 10 m/s times 3.6.
		assertEquals("36", gps[2]);
		assertEquals("90", gps[4]);

		// Turning GPS off must send status 211 and show the GPS bar, whose height becomes
		// WRAP_CONTENT.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.status("211", 10);
		host.waitFor(() -> overview.findViewById(R.id.OrderOverviewGpsLayout).getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT, 10);
		// Turning GPS on must send status 210 and collapse the bar to height 0.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.status("210", 10);
		host.waitFor(() -> overview.findViewById(R.id.OrderOverviewGpsLayout).getLayoutParams().height == 0, 10);
	}

	@Test
	public void batteryLowSendsStatus213WithTheLastBatteryState() throws Exception {
		host.loginWithSettings();
		// A battery-changed broadcast first sets the state that the low-battery report uses.
		Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
		changed.putExtra("present", true);
		// Level 45 on a scale of 50 is 90 percent.
		changed.putExtra(BatteryManager.EXTRA_LEVEL, 45);
		changed.putExtra(BatteryManager.EXTRA_SCALE, 50);
		changed.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT);
		// 315 is in tenths of a degree Celsius and is reported as 31.
		changed.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
		host.app.sendBroadcast(changed);
		// idle(0) delivers the first broadcast before the low-battery one is sent.
		host.idle(0);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// The payload has the nested shape that Utils.JsonBuilder writes.
		assertEquals("{\"battery\":{\"level\":\"90\",\"health\":\"Over Heat\",\"temperature\":\"31\"}}", host.status("213", 10)[4]);
	}

	@Test
	public void bootCompletedStartsTheService() {
		// The shadow application records the service start that this broadcast causes, and the
		// last line reads it.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.idle(0);
		assertEquals(MobileService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}
}
