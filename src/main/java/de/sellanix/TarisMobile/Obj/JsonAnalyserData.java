/*
 * Carries a result text and a JsonData payload through plain getters and setters with no checks;
 * both start null until set.
 */
package de.sellanix.TarisMobile.Obj;

// Ist für den JsonAnalyser Tool
public class JsonAnalyserData
{
    private String retText;
    private JsonData data;

    public JsonData getData()
    {
        return data;
    }

    public void setData(JsonData data)
    {
        this.data = data;
    }

    public String getRetText()
    {
        return retText;
    }

    public void setRetText(String retText)
    {
        this.retText = retText;
    }
}
