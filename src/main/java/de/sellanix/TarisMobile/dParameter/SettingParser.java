/*
 * Collects settings from configuration/settings/setting elements, taking the text of each child
 * name and value element into one reused Setting and appending a copy when the setting element
 * closes. The listeners must be registered before parseXml runs, because parseXml drives every
 * callback, and the returned list is filled only once it returns.
 */
package de.sellanix.TarisMobile.dParameter;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import de.sellanix.TarisMobile.dParameter.Objects.Setting;

import java.util.ArrayList;
import java.util.List;

public class SettingParser extends BaseParser
{
    private ArrayList<Setting> settings;
    private Setting currentSetting;

    public SettingParser(String filename, Context con)
    {
        super(filename, con);
    }

    public List<Setting> parse()
    {
        currentSetting = new Setting();
        settings = new ArrayList<Setting>();
        Element setting = root.getChild("settings").getChild("setting");

        setting.setEndElementListener(new EndElementListener(){
            public void end() {
                // currentSetting is never reset, so a setting element lacking a name or value
                // child keeps the previous entry's text for that field.
                settings.add(currentSetting.copy());
            }
        });
        setting.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                currentSetting.name = s;
            }
        });
        setting.getChild("value").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                currentSetting.value = s;
            }
        });

        parseXml();
        return settings;
    }
}
