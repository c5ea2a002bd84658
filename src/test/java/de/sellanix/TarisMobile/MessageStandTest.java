/*
 * Tests driver messages in both directions, taxi stands and their state, the menu screen and the
 * settings screen, all against the stub server hosted by AppHost. Most tests log in with settings
 * and drive screens through menu items, clicks and text fields. They then check what the server
 * recorded, which screen was started or finished, and the texts and colours shown. Server pushes
 * are plain strings: a command, the © sign, then fields split by the ® sign or a JSON text. Checks
 * on server traffic wait with a time limit.
 */
package de.sellanix.TarisMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.sellanix.TarisMobile.Activity.MenuListActivity;
import de.sellanix.TarisMobile.Activity.MessageActivity;
import de.sellanix.TarisMobile.Activity.OrderOverviewActivity;
import de.sellanix.TarisMobile.Activity.PreferencesActivity;
import de.sellanix.TarisMobile.Activity.SendMessageActivity;
import de.sellanix.TarisMobile.Activity.StartscreenActivity;
import de.sellanix.TarisMobile.Activity.TaxiStandsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 15 and 17: messages both ways, taxi stands, stand state, the menu screen, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageStandTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void aMessageIsSentAsStatus52WithItsCounterAndBlankTextSendsNothing() throws Exception {
		OrderOverviewActivity overview = host.loginWithSettings().get();
		// Builds the options menu into a RoboMenu to check that the send item is really offered,
		// not just clickable through the shadow.
		RoboMenu menu = new RoboMenu(host.app);
		overview.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.SendMessageMenuButton));
		shadowOf(overview).clickMenuItem(R.id.SendMessageMenuButton);
		SendMessageActivity send = host.open(SendMessageActivity.class);
		TextView counter = (TextView) send.findViewById(R.id.SendMessageTextView);
		EditText text = (EditText) send.findViewById(R.id.SendMessageTextField);
		// The counter starts at 160 and drops by the text length: "Stehe im Stau" has 13
		// characters, giving 147.
		assertEquals("Noch verfügbare Zeichen: 160", counter.getText().toString());
		// Text made only of spaces counts as blank, so the button sends nothing and the screen
		// stays open.
		text.setText("   ");
		send.findViewById(R.id.SendMessageButton).performClick();
		assertFalse(send.isFinishing());
		text.setText("Stehe im Stau");
		assertEquals("Noch verfügbare Zeichen: 147", counter.getText().toString());
		send.findViewById(R.id.SendMessageButton).performClick();
		// The message goes out as status 52 with the text in body field 4.
		assertEquals("Stehe im Stau", host.status("52", 10)[4]);
		assertTrue(send.isFinishing());
		// Counts messages that contain ©52® to show that the blank attempt sent nothing and the
		// real one went out exactly once.
		assertEquals(1, host.server.received.stream().filter(m -> m.contains("\u00a952\u00ae")).count());
	}

	@Test
	public void aServerMessageIsAcknowledgedAndShownAndOneWithABadDateDropped() throws Exception {
		host.loginWithSettings();
		// The first message's date cannot be parsed, so it is answered but not shown; the second
		// has a valid date and is displayed.
		host.server.push("SMS\u00a9morgen\u00aeKaputt\u00aem-1");
		host.server.push("SMS\u00a924.12.2026 14:30\u00aeBitte Hauptbahnhof anfahren\u00aem-2");
		MessageActivity message = host.open(MessageActivity.class);
		// The screen shows the date, a colon, a blank line and then the text.
		assertEquals("24.12.2026 14:30:\n\nBitte Hauptbahnhof anfahren",
				((TextView) message.findViewById(R.id.MessageDialogTextView)).getText().toString());
		// Both messages are answered, the dropped one included, as the next line shows for m-1.
		assertEquals(2, host.received("SMS"));
		assertEquals("m-1", AppHost.body(host.serverGot(m -> m.endsWith("\u00a9SMS\u00a9m-1"), 5))[0]);
		// No further screen was started, so the bad message opened nothing.
		assertNull(shadowOf(host.app).getNextStartedActivity());
		message.findViewById(R.id.MessageDialogOkayButton).performClick();
		assertTrue(message.isFinishing());
	}

	@Test
	public void taxiStandsAreFetchedListedWithColouredCarsAndRefreshed() throws Exception {
		OrderOverviewActivity overview = host.loginWithSettings().get();
		shadowOf(overview).clickMenuItem(R.id.TaxiStandsMenuButton);
		TaxiStandsActivity stands = host.open(TaxiStandsActivity.class);
		// The adapter is set only after the stand answer arrives, so the test waits for it.
		host.waitFor(() -> stands.getListAdapter() != null, 10);
		// The title counts the stands, and each row counts its cars in brackets.
		assertEquals("Standplätze (2)", ((TextView) stands.findViewById(R.id.TaxiStands_MainTitle)).getText().toString());
		View row = stands.getListAdapter().getView(0, null, stands.getListView());
		assertEquals("Hauptbahnhof (3)", ((TextView) row.findViewById(R.id.Ort)).getText().toString());
		ViewGroup cars = (ViewGroup) row.findViewById(R.id.LinearLayout2);
		// The third car box shows the car's number on a red GradientDrawable background.
		TextView car = (TextView) cars.getChildAt(2);
		assertEquals("7", car.getText().toString());
		assertEquals(0xFFC62828, ((GradientDrawable) car.getBackground()).getColor().getDefaultColor());
		// Opening the screen fetches the stands once, and the refresh item asks again.
		assertEquals(1, host.received("GetTaxiStand"));
		shadowOf(stands).clickMenuItem(R.id.TaxiRefreshStandsMenuButton);
		host.waitFor(() -> host.received("GetTaxiStand") == 2, 10);
		// Runs 11 seconds of scheduled work to show that no timer closes the screen once data has
		// arrived.
		host.idle(11000);
		assertFalse(stands.isFinishing());
	}

	@Test
	public void taxiStandsCloseWithATimeoutToastWhenTheServerIsSilent() throws Exception {
		OrderOverviewActivity overview = host.loginWithSettings().get();
		// With the server closed, no stand answer comes, so the screen closes itself within 15
		// seconds and shows the timeout toast.
		host.server.close();
		shadowOf(overview).clickMenuItem(R.id.TaxiStandsMenuButton);
		TaxiStandsActivity stands = host.open(TaxiStandsActivity.class);
		host.waitFor(stands::isFinishing, 15);
		host.waitFor(() -> host.app.getString(R.string.TaxiStands_Timeout).equals(ShadowToast.getTextOfLatestToast()), 5);
	}

	@Test
	public void standStateShowsAColouredToastAndTheOverviewsStandLine() throws Exception {
		OrderOverviewActivity overview = host.loginWithSettings().get();
		// A push with state angemeldet shows name and state on a green toast and opens the
		// overview's stand line with name and time.
		host.server.push("TaxiStandState\u00a9{\"taxiStandState\":{\"state\":\"angemeldet\",\"name\":\"Hauptbahnhof\",\"time\":\"12:30\"}}");
		host.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView().findViewById(R.id.TaxiStandToastTextView) != null, 10);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.TaxiStandToastTextView);
		assertEquals("Hauptbahnhof\nangemeldet", toast.getText().toString());
		assertEquals(0xFF2E7D32, ((GradientDrawable) toast.getBackground()).getColor().getDefaultColor());
		assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, overview.findViewById(R.id.OrderOverviewStandLayout).getLayoutParams().height);
		assertEquals("Hauptbahnhof", ((TextView) overview.findViewById(R.id.OrderOverviewStand)).getText().toString());
		assertEquals("12:30", ((TextView) overview.findViewById(R.id.OrderOverviewStandDate)).getText().toString());

		// The abgemeldet push carries no time; it turns the toast red and collapses the stand line
		// to height 0.
		host.server.push("TaxiStandState\u00a9{\"taxiStandState\":{\"state\":\"abgemeldet\",\"name\":\"Hauptbahnhof\"}}");
		host.waitFor(() -> overview.findViewById(R.id.OrderOverviewStandLayout).getLayoutParams().height == 0, 10);
		toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.TaxiStandToastTextView);
		assertEquals("Hauptbahnhof\nabgemeldet", toast.getText().toString());
		assertEquals(0xFFC62828, ((GradientDrawable) toast.getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void menuScreenShowsEnabledButtonsAndLogsOut() throws Exception {
		host.loginWithSettings();
		MenuListActivity menu = host.build(MenuListActivity.class, new Intent(host.app, MenuListActivity.class)).get();
		// With the settings as downloaded, the message button is shown.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.MenuMessageButton).getVisibility());
		// Choosing a feature finishes the menu and starts the matching screen.
		menu.findViewById(R.id.MenuTaxiStandsButton).performClick();
		assertTrue(menu.isFinishing());
		assertEquals(TaxiStandsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		// Switching both features off hides their buttons on a newly built menu; INVISIBLE keeps
		// their space in the layout.
		host.prefs().edit().putString("MessagesEnabled", "false").putString("TaxiStandEnabled", "false").commit();
		MenuListActivity plain = host.build(MenuListActivity.class, new Intent(host.app, MenuListActivity.class)).get();
		assertEquals(View.INVISIBLE, plain.findViewById(R.id.MenuMessageButton).getVisibility());
		assertEquals(View.INVISIBLE, plain.findViewById(R.id.MenuTaxiStandsButton).getVisibility());
		plain.findViewById(R.id.MenuLogoutButton).performClick();
		// Logging out from the menu sends status 13, just as the overview does.
		host.status("13", 10);
		host.waitFor(plain::isFinishing, 15);
		// The screen closes on the logged-out callback, just before the service clears its flag.
		host.waitFor(() -> !host.loggedIn(), 5);
	}

	@Test
	public void settingsScreenAsksItsPasswordAndEditsWhatTheServiceUses() throws Exception {
		// Port 1 keeps the first login from reaching the stub until the settings screen puts in
		// the stub's real port.
		host.prefs().edit().putString("ServPort", "1").commit();
		StartscreenActivity start = host.launch();
		shadowOf(start).clickMenuItem(R.id.SettingsMenuButton);
		PreferencesActivity wrong = host.open(PreferencesActivity.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.SettingsLoginPasswordEditText)).setText("1234");
		// A wrong settings password closes the settings screen at once.
		dialog.findViewById(R.id.SettingsLoginLoginButton).performClick();
		assertTrue(wrong.isFinishing());

		// The second attempt uses the right password, which closes the dialog and leaves the
		// screen open for editing.
		shadowOf(start).clickMenuItem(R.id.SettingsMenuButton);
		PreferencesActivity settings = host.open(PreferencesActivity.class);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.SettingsLoginPasswordEditText)).setText("al377");
		dialog.findViewById(R.id.SettingsLoginLoginButton).performClick();
		assertFalse(settings.isFinishing());
		assertFalse(dialog.isShowing());
		((EditTextPreference) settings.findPreference("ServPort")).setText(String.valueOf(host.server.plainPort()));
		// The SSL option must be present, and the server name must hold the loopback address.
		assertNotNull(settings.findPreference("SSLEnabled"));
		assertEquals("127.0.0.1", ((EditTextPreference) settings.findPreference("ServNam")).getText());

		// The login now succeeds, which shows the service reads the edited port.
		host.tapLogin(start, "1234");
		host.open(OrderOverviewActivity.class);
		host.status("11", 5);
	}
}
