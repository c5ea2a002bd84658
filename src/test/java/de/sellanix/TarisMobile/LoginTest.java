package de.sellanix.TarisMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import de.sellanix.TarisMobile.Activity.OrderOverviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 16 and 19: log in, the settings file, log out, keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private Notification statusNotification() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
	}

	@Test
	public void loginSendsStatus11AndOpensTheOverview() throws Exception {
		host.loginAndOpen(OrderOverviewActivity.class);
		String[] login = host.status("11", 5);
		assertEquals("1234", login[3]);
		assertEquals("TarisMobileAndroid 1.0.4", login[4]);
		assertTrue(host.binder.IsLoggedIn());
		assertEquals(R.drawable.notification_online, statusNotification().icon);
	}
}
