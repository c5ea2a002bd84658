/*
 * Static helpers behind the app's order handling: money and blank checks on text, and copying an
 * order (Fahrt) into and back out of an Intent. They also parse orders that arrive as ®-separated
 * server messages and build the ®-separated status body sent back. A small JSON writer and reader
 * work only on the JsonData tree, and JsonAnalyser reads only the shape JsonBuilder writes. The
 * intent writer and reader must use the same FieldNames keys. The remaining helpers look up
 * statuses from the settings file, checksum streams and decode Base64 file blocks.
 */
package de.sellanix.TarisMobile;

import android.content.Context;
import android.content.Intent;

import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.Obj.Fahrt.FieldNames;
import de.sellanix.TarisMobile.Obj.JsonAnalyserData;
import de.sellanix.TarisMobile.Obj.JsonData;
import de.sellanix.TarisMobile.dParameter.StateParser;
import de.sellanix.TarisMobile.dParameter.Objects.Status;

import net.iharder.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Static helpers shared by the service and the screens.
 */
public class Utils
{
	public static boolean emptyStr(String s)
	{
		// Whitespace-only text counts as empty because it is trimmed first.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True for null, blank, or a number equal to 0 such as "0,00".
	 */
	public static boolean emptyDoubleStr(String s)
	{
		if (emptyStr(s))
			return true;
		try
		{
			// A decimal comma is turned into a point so Java can parse it: 0,00 becomes 0.00 and
			// equals 0, as does -0.
			return Double.parseDouble(s.replace(',', '.').trim()) == 0;
		}
		catch (NumberFormatException e)
		{
			// Text that is no number, such as abc, is not empty, so the result is false.
			return false;
		}
	}

	/**
	 * A price as German money text: "12.5" and "12,5" give "12,50". Text that is no number gives
	 * "0,00".
	 */
	public static String getWährung(String s)
	{
		double value = 0;
		try
		{
			// A null s throws here as well and, like an unparsable string, is caught, leaving
			// value at 0.
			value = Double.parseDouble(s.replace(',', '.').trim());
		}
		catch (Exception e)
		{
		}
		// Locale.GERMANY writes the decimal comma, and %.2f gives two places, so 3 becomes 3,00.
		return String.format(Locale.GERMANY, "%.2f", value);
	}

	/**
	 * Puts every order field into the intent under the FieldNames keys, for leseFahrtVonIntent to
	 * read back. Dates travel as milliseconds since the epoch, so Datum, IncommingDate and
	 * StornoDate must not be null here.
	 */
	public static void schreibeFahrtAnIntent(Intent intent, Fahrt f)
	{
		intent.putExtra(FieldNames.FaUnID_FieldName, f.FaUnID);
		intent.putExtra(FieldNames.Status_FieldName, f.Status);
		intent.putExtra(FieldNames.UnID_FieldName, f.UnID);
		intent.putExtra(FieldNames.SatzArt_FieldName, f.SatzArt);
		intent.putExtra(FieldNames.KdAdresse_FieldName, f.KdAdresse);
		intent.putExtra(FieldNames.VonStrasse_FieldName, f.VonStr);
		intent.putExtra(FieldNames.ZuStrasse_FieldName, f.ZuStr);
		intent.putExtra(FieldNames.VonHausNr_FieldName, f.VonHausNr);
		intent.putExtra(FieldNames.ZuHausNr_FieldName, f.ZuHausNr);
		intent.putExtra(FieldNames.Info_FieldName, f.Info);
		intent.putExtra(FieldNames.NameFahrgast_FieldName, f.NameFahrgast);
		intent.putExtra(FieldNames.FlugNr_FieldName, f.FlugNr);
		intent.putExtra(FieldNames.AnzPersonen_FieldName, f.AnzPersonen);
		intent.putExtra(FieldNames.Unterschrift_FieldName, f.Unterschrift);
		intent.putExtra(FieldNames.Kostenstelle_FieldName, f.Kostenstelle);
		intent.putExtra(FieldNames.Sachbearbeiter_FieldName, f.Sachbearbeiter);
		intent.putExtra(FieldNames.Telefon_FieldName, f.Telefon);
		intent.putExtra(FieldNames.Berechnung_FieldName, f.Berechnung);
		intent.putExtra(FieldNames.Preis_FieldName, f.Preis);
		intent.putExtra(FieldNames.TourNr_FieldName, f.TourNr);
		intent.putExtra(FieldNames.TransportNr_FieldName, f.TransportNr);
		intent.putExtra(FieldNames.StDataMask_REQ_FieldName, f.StDataMask_REQ);
		intent.putExtra(FieldNames.StDataMask_RES_Fieldname, f.StDataMask_RES);
		intent.putExtra(FieldNames.StData_FieldName, f.StData);
		intent.putExtra(FieldNames.Datum_FieldName, f.Datum.getTime());
		intent.putExtra(FieldNames.IncommingDate_FieldName, f.IncommingDate.getTime());
		intent.putExtra(FieldNames.StornoDate_FieldName, f.StornoDate.getTime());
	}

	/**
	 * An intent without an order gives a new Fahrt (FaUnID 0), never null.
	 */
	public static Fahrt leseFahrtVonIntent(Intent intent)
	{
		Fahrt f = new Fahrt();
		// Only the FaUnID extra decides; without it nothing else is read, even if other extras are
		// present.
		if (intent == null || !intent.hasExtra(FieldNames.FaUnID_FieldName))
			return f;
		// Missing int extras read as 0 and missing string extras as null.
		f.FaUnID = intent.getIntExtra(FieldNames.FaUnID_FieldName, 0);
		f.Status = intent.getIntExtra(FieldNames.Status_FieldName, 0);
		f.UnID = intent.getStringExtra(FieldNames.UnID_FieldName);
		f.SatzArt = intent.getStringExtra(FieldNames.SatzArt_FieldName);
		f.KdAdresse = intent.getStringExtra(FieldNames.KdAdresse_FieldName);
		f.VonStr = intent.getStringExtra(FieldNames.VonStrasse_FieldName);
		f.ZuStr = intent.getStringExtra(FieldNames.ZuStrasse_FieldName);
		f.VonHausNr = intent.getStringExtra(FieldNames.VonHausNr_FieldName);
		f.ZuHausNr = intent.getStringExtra(FieldNames.ZuHausNr_FieldName);
		f.Info = intent.getStringExtra(FieldNames.Info_FieldName);
		f.NameFahrgast = intent.getStringExtra(FieldNames.NameFahrgast_FieldName);
		f.FlugNr = intent.getStringExtra(FieldNames.FlugNr_FieldName);
		f.AnzPersonen = intent.getIntExtra(FieldNames.AnzPersonen_FieldName, 0);
		f.Unterschrift = intent.getStringExtra(FieldNames.Unterschrift_FieldName);
		f.Kostenstelle = intent.getStringExtra(FieldNames.Kostenstelle_FieldName);
		f.Sachbearbeiter = intent.getStringExtra(FieldNames.Sachbearbeiter_FieldName);
		f.Telefon = intent.getStringExtra(FieldNames.Telefon_FieldName);
		f.Berechnung = intent.getStringExtra(FieldNames.Berechnung_FieldName);
		f.Preis = intent.getStringExtra(FieldNames.Preis_FieldName);
		f.TourNr = intent.getStringExtra(FieldNames.TourNr_FieldName);
		f.TransportNr = intent.getStringExtra(FieldNames.TransportNr_FieldName);
		f.StDataMask_REQ = intent.getStringExtra(FieldNames.StDataMask_REQ_FieldName);
		f.StDataMask_RES = intent.getStringExtra(FieldNames.StDataMask_RES_Fieldname);
		f.StData = intent.getStringExtra(FieldNames.StData_FieldName);
		// Sets the time on the Date objects the new Fahrt already holds; a missing extra gives the
		// epoch, 0 ms.
		f.Datum.setTime(intent.getLongExtra(FieldNames.Datum_FieldName, 0));
		f.IncommingDate.setTime(intent.getLongExtra(FieldNames.IncommingDate_FieldName, 0));
		f.StornoDate.setTime(intent.getLongExtra(FieldNames.StornoDate_FieldName, 0));
		return f;
	}

	/**
	 * A new order from the server: dataStorage[1] holds its 23 fields joined by ®. Too few
	 * fields, or a number or date that does not parse, gives null.
	 */
	public static Fahrt GetFahrtFromMessage(String[] dataStorage)
	{
		try
		{
			// Limit -1 keeps trailing empty fields, so an order whose last fields are blank still
			// counts 23: a®b® splits into three parts, not two. A dataStorage with fewer than two
			// entries throws and ends in the catch below.
			String[] d = dataStorage[1].split("\u00ae", -1);
			// More than 23 fields are accepted; the extra ones are ignored.
			if (d.length < 23)
				return null;
			Fahrt f = new Fahrt();
			f.FaUnID = Integer.parseInt(d[0].trim());
			f.UnID = d[1];
			f.SatzArt = d[2];
			f.KdAdresse = d[3];
			f.VonStr = d[4];
			f.ZuStr = d[5];
			f.VonHausNr = d[6];
			f.ZuHausNr = d[7];
			f.Info = d[8];
			f.NameFahrgast = d[9];
			f.FlugNr = d[10];
			// A blank passenger count means 0; any other text must be an integer, or the whole
			// order gives null.
			f.AnzPersonen = emptyStr(d[11]) ? 0 : Integer.parseInt(d[11].trim());
			f.Kostenstelle = d[12];
			f.Sachbearbeiter = d[13];
			f.Telefon = d[14];
			f.Berechnung = d[15];
			f.Preis = d[16];
			f.TourNr = d[17];
			f.TransportNr = d[18];
			f.StDataMask_REQ = d[19];
			f.StDataMask_RES = d[20];
			f.StData = d[21];
			// The date text must match dd.MM.yyyy HH:mm and is read in the device's default
			// locale.
			f.Datum = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).parse(d[22]);
			// The reception time is the current time, not a value taken from the message.
			f.IncommingDate = new Date();
			return f;
		}
		catch (Exception e)
		{
			Log.e("Utils", "Auftrag nicht lesbar", e);
			return null;
		}
	}

	/**
	 * The 12 status fields that MobileService.sendStatus reads: status, job GUID, FaUnID, driver,
	 * payload (signature or message text), passenger name, four empty, price, error code.
	 */
	public static String getExtrasForFahrt(Fahrt f)
	{
		String[] fields = new String[] { String.valueOf(f.Status), f.UnID, String.valueOf(f.FaUnID), "",
				f.Unterschrift == null ? "" : f.Unterschrift, f.NameFahrgast, "", "", "", "", f.Preis, "" };
		// Twelve fields give eleven ® separators. With status 3, UnID g, FaUnID 7, no signature,
		// passenger P and price 5, the result is 3®g®7®®®P®®®®®5®, ending in the empty error code.
		return String.join("\u00ae", fields);
	}

	/**
	 * "Straße, PLZ Ort" becomes "Ort|PLZ|Straße|"; a text without a comma is a street alone.
	 */
	public static String GetSygicAdress(String adress)
	{
		// Only the first comma splits the street from the rest.
		int comma = adress.indexOf(',');
		// Without a comma, city and postcode stay empty: A gives ||A|.
		if (comma < 0)
			return "||" + adress.trim() + "|";
		String street = adress.substring(0, comma).trim();
		String rest = adress.substring(comma + 1).trim();
		// The first space in the rest ends the postcode: A 1, 99999 B gives B|99999|A 1|.
		int space = rest.indexOf(' ');
		// With no space the postcode is empty, and since space + 1 is then 0 the whole rest
		// becomes the city: A, B gives B||A|.
		String plz = space < 0 ? "" : rest.substring(0, space);
		String ort = rest.substring(space + 1).trim();
		return ort + "|" + plz + "|" + street + "|";
	}

	/**
	 * The status of that value from the settings file, or a transparent one with white text
	 * named by its number.
	 */
	public static Status GetStatusDetailsFromValue(int value, Context context)
	{
		// The settings file is parsed anew on every call; if several entries share one value, the
		// first wins.
		for (Status status : getStatusList(context))
		{
			if (status.statusValue == value)
				return status;
		}
		return new Status(value, String.valueOf(value), "#00000000", "#FFFFFFFF");
	}

	public static List<Status> getStatusList(Context context)
	{
		try
		{
			// Any failure while reading or parsing gives an empty list, so
			// GetStatusDetailsFromValue then falls back to its default status.
			return new StateParser("dParameter", context).parse();
		}
		catch (Exception e)
		{
			Log.e("Utils", "", e);
			return new ArrayList<Status>();
		}
	}

	/**
	 * {"name":"data"} for a node with data, {"name":{children}} for one without.
	 */
	public static String JsonBuilder(JsonData data)
	{
		// A node a with a child b holding 1 and an empty child c gives {"a":{"b":"1","c":{}}}.
		return "{" + JsonBuilderNode(data) + "}";
	}

	private static String JsonBuilderNode(JsonData data)
	{
		String ret = JsonQuote(data.getName()) + ":";
		if (data.getData() != null)
			return ret + JsonQuote(data.getData());
		List<String> children = new ArrayList<String>();
		// Children are written in the vector's order; a node with no data and no children writes
		// as {}.
		for (JsonData child : data.getDataList())
			children.add(JsonBuilderNode(child));
		return ret + "{" + String.join(",", children) + "}";
	}

	private static String JsonQuote(String s)
	{
		// Backslashes are doubled before quotes are escaped, because the other order would also
		// double the backslash just added before each quote. Only these two characters are
		// escaped.
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Reads the one-key object that JsonBuilder writes back into its root node; children keep the
	 * order of the text.
	 */
	public static JsonData JsonAnalyser(String text)
	{
		// Everything up to and including the first { is skipped, then the single "name":value
		// inside it is read; whatever text follows that value is dropped.
		return JsonAnalyserNode(text.substring(text.indexOf('{') + 1)).getData();
	}

	/**
	 * Reads "name":value from the start of text; the rest of the text is handed back with it.
	 */
	private static JsonAnalyserData JsonAnalyserNode(String text)
	{
		JsonAnalyserData ret = new JsonAnalyserData();
		int nameStart = text.indexOf('"');
		int nameEnd = JsonStringEnd(text, nameStart);
		String name = JsonUnquote(text.substring(nameStart + 1, nameEnd));
		text = text.substring(text.indexOf(':', nameEnd) + 1).trim();
		// A value that starts with a quote is a text leaf; any other value is treated as an object
		// and read from its next {.
		if (text.startsWith("\""))
		{
			int end = JsonStringEnd(text, 0);
			ret.setData(new JsonData(name, JsonUnquote(text.substring(1, end))));
			// The leaf's closing quote is consumed, and whatever follows it, a comma or a closing
			// brace, goes back to the caller.
			ret.setRetText(text.substring(end + 1));
			return ret;
		}
		JsonData node = new JsonData(name);
		text = text.substring(text.indexOf('{') + 1).trim();
		// Children are read one after another until a } closes this object, and each call returns
		// the text after its value. For {"a":{"b":"1"}} the root call gets "a":{"b":"1"}}, reads
		// name a and loops on "b":"1"}}. The child returns leaf b=1 with }} left, so the loop
		// stops and } is handed back.
		while (!text.startsWith("}"))
		{
			JsonAnalyserData child = JsonAnalyserNode(text);
			node.getDataList().add(child.getData());
			text = child.getRetText().trim();
			// The comma between siblings is consumed here, so the next call starts at the next
			// name.
			if (text.startsWith(","))
				text = text.substring(1).trim();
		}
		ret.setData(node);
		ret.setRetText(text.substring(1));
		return ret;
	}

	private static int JsonStringEnd(String text, int start)
	{
		// start is the index of the opening quote, and a backslash skips the character after it so
		// an escaped quote does not end the string. For "a\"b" the result is 5, the final quote.
		// Without a closing quote, charAt runs past the end and throws
		// StringIndexOutOfBoundsException.
		int i = start + 1;
		while (text.charAt(i) != '"')
			i += text.charAt(i) == '\\' ? 2 : 1;
		return i;
	}

	private static String JsonUnquote(String s)
	{
		// Undoes JsonQuote: each backslash is removed and the character after it kept, so \"
		// becomes " and \\ becomes \.
		return s.replaceAll("\\\\(.)", "$1");
	}

	public static CRC32 CRC(InputStream in) throws IOException
	{
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until read reports no more bytes; the stream stays the caller's and is not closed
		// here. The caller takes the checksum from the returned CRC32 through getValue.
		while ((n = in.read(buffer)) > 0)
			crc.update(buffer, 0, n);
		return crc;
	}

	public static String decodeString_FileBlock(String s) throws IOException
	{
		// The block's bytes are read as UTF-8 text.
		return new String(decodeString_FileBlockByte(s), "UTF-8");
	}

	/**
	 * Base64 of gzipped text; Base64.decode unzips it.
	 */
	public static String decodeString_CompressedFileBlock(String s) throws IOException
	{
		return new String(Base64.decode(s), "UTF-8");
	}

	public static byte[] decodeString_FileBlockByte(String s) throws IOException
	{
		// DONT_GUNZIP keeps the decoded bytes as they are, even when they start like gzip data.
		return Base64.decode(s, Base64.DONT_GUNZIP);
	}
}
