/*
 * Tests the order flow from the server's order push through accepting, cancelling, the overview
 * list, the detail screen, the status table, the area board and the closing price and signature
 * dialogs. setUp logs in with settings before every test and keeps the overview's controller, so
 * helpers can pause and resume it to refresh its list. Orders are built as push strings by order()
 * and read back from the app's database through stored(). Status replies are read from the stub
 * server's traffic, where body field 2 holds the order number. Screens that need a trip are either
 * opened the way the app opens them or built directly with the trip written into the intent.
 */
package de.sellanix.TarisMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.sellanix.TarisMobile.Activity.AreaBoardActivity;
import de.sellanix.TarisMobile.Activity.OrderAcceptRejectActivity;
import de.sellanix.TarisMobile.Activity.OrderAcceptStornoActivity;
import de.sellanix.TarisMobile.Activity.OrderDetailActivity;
import de.sellanix.TarisMobile.Activity.OrderOverviewActivity;
import de.sellanix.TarisMobile.Activity.PriceActivity;
import de.sellanix.TarisMobile.Activity.SignatureActivity;
import de.sellanix.TarisMobile.Activity.StatusTableActivity;
import de.sellanix.TarisMobile.Component.DrawView;
import de.sellanix.TarisMobile.Obj.Fahrt;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 10: new order, cancellation, overview, detail, status table, area board, price, signature. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	@Rule
	public final AppHost host = new AppHost();
	/**
	 * Controller of the overview opened at login, kept so the list can be refreshed by pausing and
	 * resuming it.
	 */
	private ActivityController<OrderOverviewActivity> overview;

	@Before
	public void setUp() throws Exception {
		overview = host.loginWithSettings();
		// Makes sure the overview is the screen in front before a test starts.
		host.topActivity(OrderOverviewActivity.class);
	}

	/**
	 * Builds an Auftrag push: the given number is the first field and, with a U- prefix, the
	 * second; berechnung fills the field that decides the closing dialogs in the tests below (R
	 * leads to price and signature, A to none), and the price 12,50 is fixed.
	 */
	private static String order(int faUnID, String berechnung) {
		return "Auftrag\u00a9" + faUnID + "\u00aeU-" + faUnID + "\u00aeS\u00aeMüller GmbH\u00aeHauptstr., 10115 Berlin\u00ae\u00ae5"
				+ "\u00ae\u00aeKindersitz\u00aeFrau Meier\u00ae\u00ae2\u00aeKST1\u00ae\u00ae030 123;0171 555\u00ae" + berechnung
				+ "\u00ae12,50\u00ae\u00ae\u00ae\u00ae\u00ae\u00ae24.12.2026 14:30";
	}

	/**
	 * Reads an order back from the app's database by its number and closes the database at once;
	 * null means the order was deleted.
	 */
	private Fahrt stored(int faUnID) {
		DbUtils db = new DbUtils(host.app);
		Fahrt f = db.holeFahrt(String.valueOf(faUnID));
		db.close();
		return f;
	}

	/**
	 * Pushes an order and waits for the accept or reject screen it opens.
	 */
	private OrderAcceptRejectActivity receiveOrder(int faUnID, String berechnung) throws Exception {
		host.server.push(order(faUnID, berechnung));
		return host.open(OrderAcceptRejectActivity.class);
	}

	/** An order that arrived and was accepted, opened in the detail screen by a tap in the overview. */
	private OrderDetailActivity acceptedOrderInDetail(int faUnID, String berechnung) throws Exception {
		// Accepting sends status 21; the test waits for it before refreshing the overview, so the
		// list already holds the order.
		receiveOrder(faUnID, berechnung).findViewById(R.id.StatusButtonAccept).performClick();
		host.status("21", 10);
		overview.pause().resume();
		OrderOverviewActivity list = overview.get();
		// Taps the first row, the only order present, to open its detail screen.
		list.getListView().performItemClick(list.getListAdapter().getView(0, null, list.getListView()), 0, 0);
		return host.open(OrderDetailActivity.class);
	}

	/**
	 * Counts only children with click listeners as buttons, so the other children on a board are
	 * left out.
	 */
	private static List<String> buttonTexts(ViewGroup board) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < board.getChildCount(); i++) {
			if (board.getChildAt(i).hasOnClickListeners())
				texts.add(((TextView) board.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	/**
	 * Clicks every child whose text matches; every child has to be a TextView or the cast fails.
	 */
	private static void tap(ViewGroup board, String text) {
		for (int i = 0; i < board.getChildCount(); i++) {
			if (((TextView) board.getChildAt(i)).getText().toString().equals(text))
				board.getChildAt(i).performClick();
		}
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The signature's bytes: "0" and URL-safe Base64, or "1" and gzipped Base64 of the Base64. */
	private static ByteBuffer signatureBytes(String signature) throws Exception {
		byte[] raw;
		if (signature.startsWith("0")) {
			raw = Base64.getUrlDecoder().decode(signature.substring(1));
		} else {
			byte[] zipped = Base64.getDecoder().decode(signature.substring(1));
			// The zipped form is gunzipped first, and its content is then decoded again as
			// standard Base64.
			raw = Base64.getDecoder().decode(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes());
		}
		// The points are read as little-endian: a count, then two ints and one byte per point, as
		// the resize test reads them.
		return ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void newOrderIsAcknowledgedStoredAnnouncedAndAccepted() throws Exception {
		OrderAcceptRejectActivity accept = receiveOrder(1001, "R");
		// The client answers the order with the U- field first, then reports it as received with
		// status 20, carrying both numbers.
		String ack = host.serverGot(AppHost.command("Auftrag"), 5);
		assertEquals("U-1001", AppHost.body(ack)[0]);
		String[] transmitted = host.status("20", 5);
		assertEquals("U-1001", transmitted[1]);
		assertEquals("1001", transmitted[2]);
		// The new-order notification has id 11 and plays a sound from the app's own resources.
		assertEquals("android.resource://de.sellanix.TarisMobile/2131034114", shadowOf(
				(NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11).sound.toString());
		assertEquals("Neuer Auftrag: 1001", ((TextView) accept.findViewById(R.id.OrderDetailFaUnIdTextView)).getText().toString());
		accept.findViewById(R.id.StatusButtonAccept).performClick();
		assertEquals("1001", host.status("21", 10)[2]);
		// Accepting stores status 21 in the database and closes the screen.
		assertEquals(21, stored(1001).Status);
		assertTrue(accept.isFinishing());
	}

	@Test
	public void aMalformedOrderIsIgnoredAndRejectDeletesTheOrder() throws Exception {
		// A push with too few fields is dropped without an answer, so only the good order is
		// answered, as the count below shows.
		host.server.push("Auftrag\u00a9kaputt");
		OrderAcceptRejectActivity accept = receiveOrder(1002, "B");
		accept.findViewById(R.id.StatusButtonReject).performClick();
		assertEquals("1002", host.status("22", 10)[2]);
		// Rejecting sends status 22 and removes the order from the database.
		assertNull(stored(1002));
		assertEquals(1, host.received("Auftrag"));
	}

	@Test
	public void autoRejectPressesRejectWhenItsCountdownEnds() throws Exception {
		// With AutoRejectJob set to 2, the accept screen counts down and runs the reject path
		// without a tap.
		host.prefs().edit().putString("AutoRejectJob", "2").commit();
		receiveOrder(1003, "B");
		assertEquals("1003", host.status("22", 10)[2]);
		assertNull(stored(1003));
	}

	@Test
	public void cancellationIsAcknowledgedAndAutoStornoConfirmsAndDeletesIt() throws Exception {
		receiveOrder(1004, "B").findViewById(R.id.StatusButtonAccept).performClick();
		host.status("21", 10);
		// With AutoStornoJob set to 1, a cancellation is confirmed without the driver.
		host.prefs().edit().putString("AutoStornoJob", "1").commit();
		// A cancellation for the unknown number 999 is answered too, but only 1004 opens a screen.
		host.server.push("Storno\u00a9999");
		host.server.push("Storno\u00a91004");
		OrderAcceptStornoActivity storno = host.open(OrderAcceptStornoActivity.class);
		assertEquals("Storno: 1004", ((TextView) storno.findViewById(R.id.OrderDetailFaUnIdTextView)).getText().toString());
		// The automatic confirmation sends status 25 and deletes the order.
		assertEquals("1004", host.status("25", 10)[2]);
		assertNull(stored(1004));
		List<String[]> acks = new ArrayList<>();
		for (String m : host.server.received)
			if (AppHost.command("Storno").test(m))
				acks.add(AppHost.body(m));
		// Each Storno answer holds the login number, the order number and 38, in arrival order.
		assertArrayEquals(new String[] { "1234", "999", "38" }, acks.get(0));
		assertArrayEquals(new String[] { "1234", "1004", "38" }, acks.get(1));
		// No further screen follows the cancellation.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void overviewListsOrdersWithStateColoursCountAndOwnStatus() throws Exception {
		receiveOrder(1005, "B").findViewById(R.id.StatusButtonAccept).performClick();
		host.status("21", 10);
		// Runs 100 ms of main-thread work before the list is refreshed.
		host.idle(100);
		overview.pause().resume();
		OrderOverviewActivity list = overview.get();
		assertEquals("Meine Aufträge (1)", ((TextView) list.findViewById(R.id.OrderOverview_MainTitleMyOrders)).getText().toString());
		View row = list.getListAdapter().getView(0, null, list.getListView());
		TextView state = (TextView) row.findViewById(R.id.StatusTextView);
		assertEquals("Angenommen", state.getText().toString());
		// Accepted orders get a green state badge; the address row joins street, house number,
		// postcode and city, so "Hauptstr.," and "5" become "Hauptstr. 5 10115 Berlin".
		assertEquals(0xFF43A047, ((GradientDrawable) state.getBackground()).getColor().getDefaultColor());
		assertEquals("Hauptstr. 5 10115 Berlin", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		assertEquals("Angenommen", ((TextView) list.findViewById(R.id.OrderOverviewMyStatusTextView)).getText().toString());
		// The GPS, stand and internet lines stay collapsed to height 0 while all is well; dropping
		// the active network opens the internet line within 15 seconds.
		assertEquals(0, list.findViewById(R.id.OrderOverviewGpsLayout).getLayoutParams().height);
		assertEquals(0, list.findViewById(R.id.OrderOverviewStandLayout).getLayoutParams().height);
		assertEquals(0, list.findViewById(R.id.OrderOverviewInternetLayout).getLayoutParams().height);
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.waitFor(() -> list.findViewById(R.id.OrderOverviewInternetLayout).getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT, 15);
	}

	@Test
	public void detailSendsHiredThenFreeThroughPriceAndSignatureAndDeletes() throws Exception {
		OrderDetailActivity detail = acceptedOrderInDetail(1006, "R");
		ViewGroup table = (ViewGroup) detail.findViewById(R.id.OrderDetailTable);
		// The first table row shows the order state; the combined button changes from Besetzt to
		// Frei melden once status 23 is sent.
		TextView status = (TextView) table.getChildAt(0).findViewById(R.id.text2);
		assertEquals("Angenommen", status.getText().toString());
		View button = detail.findViewById(R.id.StatusButtonBesetztFrei);
		assertEquals("Besetzt", ((TextView) button).getText().toString());
		button.performClick();
		assertEquals("1006", host.status("23", 10)[2]);
		assertEquals("Frei melden", ((TextView) button).getText().toString());
		// Pressing it again with calculation R opens the price dialog and then the signature pad
		// before status 24 is sent.
		button.performClick();

		PriceActivity price = host.openForResult(detail, PriceActivity.class);
		((EditText) price.findViewById(R.id.PriceDialogTextField)).setText("15.5");
		// The price is entered with a point as 15.5 and later sent as 15,50.
		price.findViewById(R.id.PriceDialogOkayButton).performClick();
		host.returnResult(detail, price);

		SignatureActivity signature = host.openForResult(detail, SignatureActivity.class);
		((EditText) signature.findViewById(R.id.SignatureTextField_Name)).setText("Erika Meier");
		DrawView pad = (DrawView) signature.findViewById(R.id.SignatureDrawView);
		// One stroke of four events: down, three moves and up.
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		touch(pad, MotionEvent.ACTION_MOVE, 50, 40);
		touch(pad, MotionEvent.ACTION_MOVE, 90, 60);
		touch(pad, MotionEvent.ACTION_MOVE, 120, 20);
		touch(pad, MotionEvent.ACTION_UP, 120, 20);
		signature.findViewById(R.id.SignatureDialogOkayButton).performClick();
		host.returnResult(detail, signature);

		// Status 24 carries the price in field 10, the signer in field 5 and the signature in
		// field 4; a leading 0 marks the plain form, whose little-endian count has 3 as its first
		// byte, one point per move.
		String[] free = host.status("24", 10);
		assertEquals("1006", free[2]);
		assertEquals("15,50", free[10]);
		assertEquals("Erika Meier", free[5]);
		assertEquals("0", free[4].substring(0, 1));
		assertEquals(3, Base64.getUrlDecoder().decode(free[4].substring(1))[0]);
		// An order that went through the dialogs is deleted after sending, and the detail screen
		// closes.
		assertNull(stored(1006));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void freeWithoutDialogsKeepsTheOrderUntilTheDriverDeletesItAndPhoneRowsCall() throws Exception {
		OrderDetailActivity detail = acceptedOrderInDetail(1007, "A");
		ViewGroup table = (ViewGroup) detail.findViewById(R.id.OrderDetailTable);
		// Collects the values of rows labelled Telefon; the phone field "030 123;0171 555" splits
		// at the semicolon into two rows.
		List<TextView> phones = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TextView label = (TextView) table.getChildAt(i).findViewById(R.id.text1);
			if (label != null && label.getText().toString().equals("Telefon"))
				phones.add((TextView) table.getChildAt(i).findViewById(R.id.text2));
		}
		assertEquals(2, phones.size());
		phones.get(1).performClick();
		// Tapping the second number starts a call intent with the spaces removed.
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0171555", call.getDataString());

		View button = detail.findViewById(R.id.StatusButtonBesetztFrei);
		button.performClick();
		host.status("23", 10);
		button.performClick();
		// Without dialogs, field 10 is either empty or the stored 12,50; removing 12,50 must leave
		// nothing.
		assertEquals("", host.status("24", 10)[10].replace("12,50", ""));
		// The order stays stored with status 24 until the driver confirms the delete dialog.
		assertEquals(24, stored(1007).Status);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.delete_order_message), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so the delete is done before the check.
		host.idle(0);
		assertNull(stored(1007));
	}

	@Test
	public void statusTableSendsAStatusOrHandsItBackAndStatus5OpensTheAreaBoard() throws Exception {
		// Without an order the status board shows 10 buttons and no Kunde nicht angetroffen; Pause
		// sends status 2 with 0 as the order number.
		overview.get().findViewById(R.id.OrderOverviewGoToStatusTableOverview_Button).performClick();
		StatusTableActivity noOrder = host.open(StatusTableActivity.class);
		ViewGroup board = (ViewGroup) noOrder.findViewById(R.id.LinearLayout_StatusBoard);
		assertFalse(buttonTexts(board).contains("Kunde nicht angetroffen"));
		assertEquals(10, buttonTexts(board).size());
		tap(board, "Pause");
		assertEquals("0", host.status("2", 10)[2]);

		OrderDetailActivity detail = acceptedOrderInDetail(1008, "A");
		((ViewGroup) detail.findViewById(R.id.OrderDetailTable)).getChildAt(0).findViewById(R.id.text2).performClick();
		// Tapping an order's state row opens the status table for a result, and this time it
		// offers the order-only button.
		StatusTableActivity withOrder = host.openForResult(detail, StatusTableActivity.class);
		board = (ViewGroup) withOrder.findViewById(R.id.LinearLayout_StatusBoard);
		assertTrue(buttonTexts(board).contains("Kunde nicht angetroffen"));
		// Zielgebiet hands its choice back to the detail screen, which opens the area board and
		// sends status 5 for order 1008.
		tap(board, "Zielgebiet");
		host.returnResult(detail, withOrder);
		AreaBoardActivity areas = host.openForResult(withOrder, AreaBoardActivity.class);
		assertEquals("1008", host.status("5", 10)[2]);

		ViewGroup areaBoard = (ViewGroup) areas.findViewById(R.id.LinearLayout_AreaBoard);
		// The board has 26 area buttons; Kreuzberg sends status 200 with a JSON body holding its
		// value 105 and stores the area name as the order's destination.
		assertEquals(26, buttonTexts(areaBoard).size());
		tap(areaBoard, "Kreuzberg");
		String[] target = host.status("200", 10);
		assertEquals("1008", target[2]);
		assertEquals("{\"order\":{\"orderID\":\"1008\",\"state\":\"5\",\"targetArea\":\"105\"}}", target[4]);
		assertEquals("Kreuzberg", stored(1008).ZuStr);
	}

	@Test
	public void priceTakesTheOldPriceWhenEmptyBackReturnsNothingAndAnEmptyPadIsRefused() throws Exception {
		// Builds a trip straight from the order string split at ©, with no server involved.
		Fahrt f = Utils.GetFahrtFromMessage(order(1009, "R").split("\u00a9"));
		Intent intent = new Intent(host.app, PriceActivity.class);
		Utils.schreibeFahrtAnIntent(intent, f);
		PriceActivity price = host.build(PriceActivity.class, intent).get();
		EditText field = (EditText) price.findViewById(R.id.PriceDialogTextField);
		// The field takes nothing of "1,234" and stays empty, so OK returns the old price 12,50.
		field.setText("1,234");
		assertEquals("", field.getText().toString());
		price.findViewById(R.id.PriceDialogOkayButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(price).getResultCode());
		assertEquals("12,50", Utils.leseFahrtVonIntent(shadowOf(price).getResultIntent()).Preis);

		PriceActivity back = host.build(PriceActivity.class, intent).get();
		// Back sets RESULT_CANCELED with no intent, so the caller gets no trip.
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertNull(shadowOf(back).getResultIntent());

		SignatureActivity signature = host.build(SignatureActivity.class, intent).get();
		// An empty pad is refused with an alert and the screen stays open; the price line shows
		// the trip's price with a euro sign.
		signature.findViewById(R.id.SignatureDialogOkayButton).performClick();
		assertEquals(host.app.getString(R.string.SignatureDialog_Empty_Signature),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(signature.isFinishing());
		assertEquals("Fahrpreis: 12,50 €", ((TextView) signature.findViewById(R.id.SignatureTextView_Preis)).getText().toString());
	}

	@Test
	public void aSignatureCountsAllItsPointsAndKeepsItsShapeWhenThePadIsResized() throws Exception {
		Intent intent = new Intent(host.app, SignatureActivity.class);
		Utils.schreibeFahrtAnIntent(intent, Utils.GetFahrtFromMessage(order(1010, "R").split("\u00a9")));
		SignatureActivity signature = host.build(SignatureActivity.class, intent).get();
		DrawView pad = (DrawView) signature.findViewById(R.id.SignatureDrawView);
		// Lays the pad out at 240x92 and draws 300 moves cycling through x 10..209 and y 10..89,
		// then doubles the pad's size before saving.
		pad.layout(0, 0, 240, 92);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		for (int i = 0; i < 300; i++)
			touch(pad, MotionEvent.ACTION_MOVE, 10 + i % 200, 10 + i % 80);
		touch(pad, MotionEvent.ACTION_UP, 0, 0);
		pad.layout(0, 0, 480, 184);
		signature.findViewById(R.id.SignatureDialogOkayButton).performClick();
		ByteBuffer points = signatureBytes(Utils.leseFahrtVonIntent(shadowOf(signature).getResultIntent()).Unterschrift);
		// The count is 300, one per move, so the down and up events add no points.
		assertEquals(300, points.getInt());
		int maxX = 0, maxY = 0;
		// Reads each point as an x int, a y int and one byte until the buffer ends.
		while (points.hasRemaining()) {
			maxX = Math.max(maxX, points.getInt());
			maxY = Math.max(maxY, points.getInt());
			points.get();
		}
		// On the 240x92 grid the strokes span 10..209 and 10..89, shifted to start at 1.
		assertEquals(200, maxX);
		assertEquals(80, maxY);
	}

	@Test
	public void withTheServiceUnreachableARejectedOrderIsKeptAndTheAreaBoardCloses() throws Exception {
		// sendStatus and GetAreas fail, so the reject cannot be reported and the order stays
		// stored, and an area board built without areas finishes at once.
		host.failOnCall("sendStatus", "GetAreas");
		receiveOrder(1011, "B").findViewById(R.id.StatusButtonReject).performClick();
		assertNotNull(stored(1011));

		Intent intent = new Intent(host.app, AreaBoardActivity.class);
		Utils.schreibeFahrtAnIntent(intent, stored(1011));
		assertTrue(host.build(AreaBoardActivity.class, intent).get().isFinishing());
	}
}
