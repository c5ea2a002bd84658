/*
 * String constants: one names the preferences file and the others are the key strings for the
 * values stored in it.
 */
package de.sellanix.TarisMobile;

public class SettingNames
{
	public static final String PrefsFileName = "TarisPrefs";
	/**
	 * Renaming any key leaves values already saved under the old key unread.
	 */
	public static final String FahrerNr = "FahrNr";
	public static final String UnternehmenID = "UntID";
	public static final String KfzNr = "KfzNr";
	public static final String Password = "Passwd";
	public static final String ServerName = "ServNam";
	public static final String ServerPort = "ServPort";
	public static final String LastStateNum = "LastState";
}
