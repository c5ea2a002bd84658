/*
 * Collects state definitions from configuration/stateBoard/stateVariable elements, filling one
 * reused Status from the text of its text, value, foreColor and backColor children and appending a
 * copy as each stateVariable closes. The value text becomes an int; the colors stay strings.
 */
package de.sellanix.TarisMobile.dParameter;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;

import de.sellanix.TarisMobile.dParameter.Objects.Status;

import java.util.ArrayList;
import java.util.List;

public class StateParser extends BaseParser
{
    private List<Status> states;
    private Status currentState;

    public StateParser(String filename, Context con)
    {
        super(filename, con);
    }

    public List<Status> parse()
    {
        currentState = new Status();
        states = new ArrayList<Status>();

        Element stateVariable = root.getChild("stateBoard").getChild("stateVariable");

        stateVariable.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A copy is stored since currentState is reused; its fields are not cleared, so a
                // child missing from one stateVariable carries over the previous entry's value.
                states.add(currentState.copy());
            }
        });
        stateVariable.getChild("text").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                currentState.statusText = s;
            }
        });
        stateVariable.getChild("value").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                // parseInt accepts only an optional sign and digits, so "12" gives 12 while " 12"
                // or an empty element throws; parseXml turns that into a RuntimeException and no
                // list is returned.
                currentState.statusValue = Integer.parseInt(s);
            }
        });
        stateVariable.getChild("foreColor").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                currentState.foreColor = s;
            }
        });
        stateVariable.getChild("backColor").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                currentState.backgroundColor = s;
            }
        });

        parseXml();
        return states;
    }
}
