/*
 * Reads area entries from an XML file in app-private storage by registering SAX listeners on
 * configuration/areaBoard/area and then running BaseParser's shared parse. Each area element's
 * text and value attributes fill one reused Area, and a copy is appended when the element closes.
 */
package de.sellanix.TarisMobile.dParameter;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;

import de.sellanix.TarisMobile.dParameter.Objects.Area;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class AreaParser extends BaseParser
{
    private ArrayList<Area> areas;
    private Area currentArea;

    public AreaParser(String filename, Context con)
    {
        super(filename, con);
    }

    public List<Area> parse()
    {
        currentArea = new Area();
        areas = new ArrayList<Area>();
        Element area = root.getChild("areaBoard").getChild("area");

        area.setEndElementListener(new EndElementListener(){
            public void end() {
                // The copy is needed because currentArea is reused; without it every list entry
                // would be the same object holding the last area's values.
                areas.add(currentArea.copy());
            }
        });
        area.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Attributes.getValue returns null for a missing attribute, so such an area is
                // stored with a null text or value.
                currentArea.text = attributes.getValue("text");
                currentArea.value = attributes.getValue("value");
            }
        });

        parseXml();
        return areas;
    }

}
