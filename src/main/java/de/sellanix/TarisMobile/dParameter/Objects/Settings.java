/*
 * Loads name/value settings from the dParameter file via SettingParser into a map keyed by
 * lowercased name, so lookups ignore case. readSettings must run first; a parse failure is logged
 * and leaves the map empty, and every lookup then returns an empty string.
 */
package de.sellanix.TarisMobile.dParameter.Objects;

import android.content.Context;

import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.dParameter.SettingParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings
{
    private HashMap<String, String> map;
    private Context con;

    public Settings(Context con)
    {
        this.con = con;
        this.map = new HashMap<>();
    }

    public String getSetting(String name)
    {
        // Lowercasing with the same default locale as readSettings is what makes keys match, so
        // getSetting("ServerPort") finds an entry read as "serverport".
        String ret = this.map.get(name.toLowerCase(java.util.Locale.getDefault()));
        if (ret == null)
        {
            ret = "";
        }
        return ret;
    }

    public void readSettings()
    {
        List<Setting> settings = getSettingsList();
        for (int x = 0; x < settings.size(); x++)
        {
            // Names differing only in case fall on one key, and the later setting's value
            // overwrites the earlier.
            map.put(settings.get(x).name.toLowerCase(java.util.Locale.getDefault()), settings.get(x).value);
        }
    }

    private List<Setting> getSettingsList()
    {
        List<Setting> lstReturn = new ArrayList<>();

        try
        {
            SettingParser sParser = new SettingParser("dParameter", con);
            lstReturn = sParser.parse();
        } catch (Exception ex)
        {
            Log.e("Settings", "", ex);
        }
        return lstReturn;
    }
}
