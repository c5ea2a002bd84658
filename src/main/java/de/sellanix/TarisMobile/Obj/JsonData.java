/*
 * Tree node that Utils.JsonBuilder turns into JSON text and Utils.JsonAnalyser builds back from
 * that text. A non-null data makes the node a leaf, and its child list is then not written.
 */
package de.sellanix.TarisMobile.Obj;

import java.util.Vector;

/**
 * A named JSON node: either a text value (data) or a list of child nodes.
 */
public class JsonData
{
    private String name;
    private String data;
    /**
     * Starts empty, so a node made by the one-argument constructor writes as {}. The getter hands
     * out this live vector, which JsonAnalyserNode fills in place.
     */
    private Vector<JsonData> dataList = new Vector<JsonData>();

    public JsonData(String name)
    {
        this.name = name;
    }

    public JsonData(String name, String data)
    {
        this.name = name;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public String getData()
    {
        return data;
    }

    public Vector<JsonData> getDataList()
    {
        return dataList;
    }

    public void setDataList(Vector<JsonData> dataList)
    {
        this.dataList = dataList;
    }
}
