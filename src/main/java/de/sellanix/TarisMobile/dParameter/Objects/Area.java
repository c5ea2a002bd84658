/*
 * Holds one text/value pair; copy returns a new Area sharing the same two string references.
 */
package de.sellanix.TarisMobile.dParameter.Objects;

public class Area
{
    public String text;
    public String value;

    public Area()
    {
    }

    public Area(String text, String value)
    {
        this.text = text;
        this.value = value;
    }

    public Area copy()
    {
        return new Area(this.text, this.value);
    }
}
