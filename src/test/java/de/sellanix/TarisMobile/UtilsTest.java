/*
 * Checks the Utils helpers under Robolectric: parsing an order message split at © with body fields
 * joined by ®, copying a Fahrt through an Intent, the twelve status extras, a hand-built JSON
 * writer and reader, Base64 and gzip file blocks with their CRC, German prices, address splitting
 * and the fallback for unknown statuses. Most tests build their Fahrt from the single ORDER text,
 * so changing its field order moves many expected values at once.
 */
package de.sellanix.TarisMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.Obj.JsonData;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on in Utils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * One © splits ORDER into "Auftrag" and the body; the body fields give FaUnID 1001, UnID U-77,
	 * VonStr "Hauptstr., 10115 Berlin", AnzPersonen 2, Berechnung R, Preis 12,50 and, as the last
	 * field, the date in dd.MM.yyyy HH:mm, while the ®® runs hold empty fields.
	 */
	private static final String ORDER = "Auftrag\u00a91001\u00aeU-77\u00aeS\u00aeMüller GmbH,a,b,c,d\u00aeHauptstr., 10115 Berlin"
			+ "\u00aeFlughafen\u00ae5\u00ae\u00aeKindersitz\u00aeFrau Meier\u00aeLH123\u00ae2\u00aeKST1\u00aeHerr X\u00ae030 123"
			+ "\u00aeR\u00ae12,50\u00aeT1\u00aeTR1\u00ae\u00ae\u00ae\u00ae24.12.2026 14:30";

	@Test
	public void anOrderMessageBecomesAFahrtAndAMalformedOneNull() throws Exception {
		Fahrt f = Utils.GetFahrtFromMessage(ORDER.split("\u00a9"));
		assertEquals(1001, f.FaUnID);
		assertEquals("U-77", f.UnID);
		assertEquals("Hauptstr., 10115 Berlin", f.VonStr);
		assertEquals("", f.ZuHausNr);
		assertEquals(2, f.AnzPersonen);
		assertEquals("R", f.Berechnung);
		assertEquals("12,50", f.Preis);
		assertEquals("24.12.2026 14:30", new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(f.Datum));
		assertTrue(f.IncommingDate.getTime() > 0);
		// Removing T1 and TR1 only shortens the body by two fields, and that alone gives null, so
		// the parser needs the full field count; a non-numeric order number or an unreadable date
		// also gives null instead of an exception.
		assertNull(Utils.GetFahrtFromMessage(ORDER.replace("\u00aeT1\u00aeTR1", "").split("\u00a9")));
		assertNull(Utils.GetFahrtFromMessage(ORDER.replace("1001", "x").split("\u00a9")));
		assertNull(Utils.GetFahrtFromMessage(ORDER.replace("24.12.2026", "morgen").split("\u00a9")));
	}

	@Test
	public void aFahrtSurvivesAnIntentAndAnIntentWithoutOneGivesANewFahrt() {
		Fahrt f = Utils.GetFahrtFromMessage(ORDER.split("\u00a9"));
		f.Unterschrift = "0abc";
		// Unterschrift and StornoDate are set so that the round trip also covers fields the order
		// message leaves unset.
		f.StornoDate.setTime(123456L);
		Intent intent = new Intent();
		Utils.schreibeFahrtAnIntent(intent, f);
		Fahrt back = Utils.leseFahrtVonIntent(intent);
		// One comparison of the extras strings covers status, IDs, price and signature together,
		// and the joined address and data strings cover the rest without one assertion per field.
		assertEquals(Utils.getExtrasForFahrt(f), Utils.getExtrasForFahrt(back));
		assertEquals(f.Datum, back.Datum);
		assertEquals(f.IncommingDate, back.IncommingDate);
		assertEquals(123456L, back.StornoDate.getTime());
		assertEquals(f.KdAdresse + f.VonStr + f.ZuStr + f.Telefon + f.StData, back.KdAdresse + back.VonStr + back.ZuStr + back.Telefon + back.StData);
		// An Intent without Fahrt extras still yields a Fahrt, with ID 0 and empty strings, never
		// null.
		Fahrt none = Utils.leseFahrtVonIntent(new Intent());
		assertEquals(0, none.FaUnID);
		assertEquals("", none.ZuStr);
	}

	@Test
	public void extrasHoldTheTwelveFieldsThatSendStatusForwards() {
		Fahrt f = Utils.GetFahrtFromMessage(ORDER.split("\u00a9"));
		f.Status = 24;
		// The -1 limit keeps trailing empty fields, so the count is 12 even though the last entry
		// is empty.
		String[] extras = Utils.getExtrasForFahrt(f).split("\u00ae", -1);
		assertEquals(12, extras.length);
		// Status 24 comes first, then UnID and FaUnID; index 5 holds the person "Frau Meier" and
		// index 10 the price, and index 4 is the still-empty signature.
		assertArrayEquals(new String[] { "24", "U-77", "1001", "", "", "Frau Meier", "", "", "", "", "12,50", "" }, extras);
		f.Unterschrift = "Bitte warten";
		// Index 4 passes Unterschrift through as set, even free text such as "Bitte warten".
		assertEquals("Bitte warten", Utils.getExtrasForFahrt(f).split("\u00ae", -1)[4]);
	}

	@Test
	public void jsonIsBuiltAndReadBackWithNestingOrderAndQuotes() {
		JsonData root = new JsonData("taxiStand");
		JsonData stand = new JsonData("Haupt \"bahnhof\"");
		stand.getDataList().add(new JsonData("12", "1"));
		stand.getDataList().add(new JsonData("12", "23"));
		root.getDataList().add(stand);
		root.getDataList().add(new JsonData("Flughafen"));
		String text = Utils.JsonBuilder(root);
		// Duplicate keys stay in insertion order, quotes in a name are escaped with a backslash,
		// and a node with neither value nor children is written as {}.
		assertEquals("{\"taxiStand\":{\"Haupt \\\"bahnhof\\\"\":{\"12\":\"1\",\"12\":\"23\"},\"Flughafen\":{}}}", text);
		// The reader gets extra whitespace around braces, colons and commas; rebuilding from its
		// result must reproduce the earlier text exactly.
		JsonData back = Utils.JsonAnalyser(" { \"taxiStand\" : { \"Haupt \\\"bahnhof\\\"\" : {\"12\":\"1\", \"12\" : \"23\"}, \"Flughafen\":{ } } }");
		assertEquals(text, Utils.JsonBuilder(back));
		// The second "12" child still holds 23, so duplicate keys are read back in order rather
		// than merged.
		assertEquals("23", back.getDataList().get(0).getDataList().get(1).getData());
	}

	@Test
	public void fileBlocksDecodePlainGzippedAndAsBytesWithTheirCrc() throws Exception {
		String text = "<configuration>Grüße</configuration>";
		byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
		// A plain block is Base64 of UTF-8, so the umlauts must survive decoding.
		assertEquals(text, Utils.decodeString_FileBlock(Base64.getEncoder().encodeToString(utf8)));
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(utf8);
		}
		assertEquals(text, Utils.decodeString_CompressedFileBlock(Base64.getEncoder().encodeToString(zipped.toByteArray())));
		// These bytes contain the gzip header 0x1f 0x8b after four other bytes, yet the byte
		// decoder must hand them back exactly as given.
		byte[] keystore = { 0, 0, 0, 2, (byte) 0x1f, (byte) 0x8b, 7 };
		assertArrayEquals(keystore, Utils.decodeString_FileBlockByte(Base64.getEncoder().encodeToString(keystore)));
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(utf8);
		// CRC reads the whole stream and must agree with java.util.zip.CRC32 over the same bytes.
		assertEquals(crc.getValue(), Utils.CRC(new ByteArrayInputStream(utf8)).getValue());
	}

	@Test
	public void pricesAreGermanMoneyAndZeroCountsAsEmpty() {
		// A point or a comma as the decimal mark both give two decimals with a comma; 1234 gets no
		// thousands separator, and text that is not a number gives 0,00.
		assertEquals("12,50", Utils.getWährung("12.5"));
		assertEquals("12,50", Utils.getWährung("12,5"));
		assertEquals("1234,00", Utils.getWährung("1234"));
		assertEquals("0,00", Utils.getWährung("zwölf"));
		// A zero amount, blank text and null all count as empty, while a single cent does not.
		assertTrue(Utils.emptyDoubleStr("0,00"));
		assertTrue(Utils.emptyDoubleStr(" "));
		assertTrue(Utils.emptyDoubleStr(null));
		assertFalse(Utils.emptyDoubleStr("0,01"));
	}

	@Test
	public void addressesSplitForTheOverviewAndUnknownStatesGetADefault() {
		// "street, zip city" becomes city|zip|street|, and text without a comma goes wholly into
		// the street slot.
		assertEquals("Berlin|10115|Hauptstr. 5|", Utils.GetSygicAdress("Hauptstr. 5, 10115 Berlin"));
		assertEquals("||Flughafen|", Utils.GetSygicAdress("Flughafen"));
		// Status 42 has no definition, so its text is the number itself, with a transparent
		// background and a white foreground.
		Status unknown = Utils.GetStatusDetailsFromValue(42, RuntimeEnvironment.getApplication());
		assertEquals("42", unknown.statusText);
		assertEquals("#00000000", unknown.backgroundColor);
		assertEquals("#FFFFFFFF", unknown.foreColor);
	}
}
