/*
 * Holds the fixed strings and numbers of the message protocol: three marker strings, an
 * acknowledgement text, ten pairs of message number and message text, and a 32-bit mask.
 * GetMessageMap joins the pairs so that a message text can be looked up to get its number.
 */
package de.sellanix.TarisMobile;

import java.util.HashMap;

public class Constants {

	public static final String Seperator1 = "©";
	public static final String Seperator2 = "®";
	public static final String EndPacket = "♠♣♦♥";
	public static final String OkText = "Ok";

	/**
	 * Each number is paired with the text declared below it. The numbers run from 1 to 10 without
	 * gaps, and GetMessageMap puts all ten pairs into its map.
	 */
	public static final int PingPongFromServerNumber = 1;
	public static final String PingPongFromServerText = "Ping-Pong from Server";

	public static final int SetStatusNumber = 2;
	public static final String SetStatusText = "SetStatus";

	public static final int JobNumber = 3;
	public static final String JobText = "Auftrag";

	public static final int StornoNumber = 4;
	public static final String StornoText = "Storno";

	public static final int PingPongFromKlientNumber = 5;
	public static final String PingPongFromKlientText = "Ping-Pong from Klient";

	public static final int GPSNumber = 6;
	public static final String GPSText = "GPS";

	public static final int FileBlockRecievedNumber = 7;
	public static final String FileBlockRecievedText = "File";

	public static final int GetTaxiStandNumber = 8;
	public static final String GetTaxiStandText = "GetTaxiStand";

	public static final int MessageNumber = 9;
	public static final String MessageText = "SMS";

	public static final int TaxiStandStateNumber = 10;
	public static final String TaxiStandStateText = "TaxiStandState";

	/**
	 * Parsed from hex, the mask is 4294967295 (2^32 - 1). ANDing a long with it keeps only the low
	 * 32 bits, so -1L & mask gives 4294967295, which reads a signed int as unsigned.
	 */
	public final static long UNSIGNED_32_MASK = Long.parseLong("ffffffff", 16);

	public static HashMap<String, Integer> GetMessageMap() {
		// Each call builds a fresh map through an anonymous HashMap subclass whose initializer
		// block runs the puts, so one caller's changes never reach another caller. Looking up a
		// text that is not in the map returns null rather than a number.
		HashMap<String, Integer> messagesFromServer = new HashMap<String, Integer>() {
			{
				put(Constants.PingPongFromServerText,
						Constants.PingPongFromServerNumber);
				put(Constants.SetStatusText, Constants.SetStatusNumber);
				put(Constants.JobText, Constants.JobNumber);
				put(Constants.StornoText, Constants.StornoNumber);
				put(Constants.PingPongFromKlientText,
						Constants.PingPongFromKlientNumber);
				put(Constants.GPSText, Constants.GPSNumber);
				put(Constants.MessageText, Constants.MessageNumber);
				put(Constants.FileBlockRecievedText,
						Constants.FileBlockRecievedNumber);
				put(Constants.GetTaxiStandText, Constants.GetTaxiStandNumber);
				put(Constants.TaxiStandStateText, Constants.TaxiStandStateNumber);
			}
		};
		return messagesFromServer;
	}
}
