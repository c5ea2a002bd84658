/*
 * Builds a lookup from area text to area value by parsing the dParameter file through AreaParser,
 * then answers lookups and lists the texts. readAreas must run before getArea or getAreaTextList
 * return anything; a parse failure is logged and leaves the map empty.
 */
package de.sellanix.TarisMobile.dParameter.Objects;

import android.content.Context;

import de.sellanix.TarisMobile.Debug.Log;
import de.sellanix.TarisMobile.dParameter.AreaParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Areas {

    private HashMap<String, String> map;
    private Context con;

    public Areas(Context con) {
        this.con = con;
        this.map = new HashMap<String, String>();
    }

    public String getArea(String text) {
        String ret = this.map.get(text);
        // An unknown text yields an empty string instead of null, so callers cannot tell a missing
        // area from one whose value is empty.
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    public void readAreas() {
        List<Area> areas = getAreaList();
        for (int x=0; x<areas.size(); x++) {
            // Duplicate texts collapse to one key, with the later area's value winning; calling
            // readAreas again merges into the existing map.
            map.put(areas.get(x).text, areas.get(x).value);
        }
    }

    public List<String> getAreaTextList() {
        List<String> ret = new ArrayList<String>();
        for (String value : map.keySet()) {
            ret.add(value);
        }
        // Sorting is natural String order, so it is case-sensitive: "Zone" comes before "alpha".
        Collections.sort(ret);
        return ret;
    }

    private List <Area> getAreaList() {
        List <Area> lstReturn = new ArrayList<Area>();
        try
        {
            AreaParser aParser = new AreaParser("dParameter", con);
            lstReturn = aParser.parse();
        }
        catch (Exception ex)
        {
            Log.e("Area", "", ex);
        }
        return lstReturn;
    }
}
