/*
 * Holds one state entry: a numeric value, a display text and two color strings kept as raw text.
 * copy builds a new Status with the same values so a parser can reuse one working instance.
 */
package de.sellanix.TarisMobile.dParameter.Objects;

public class Status
{
    public int statusValue;
    public String statusText;
    public String backgroundColor;
    public String foreColor;

    public Status()
    {
    }

    public Status(int statusValue, String statusText, String backgroundColor, String foreColor)
    {
        this.statusValue = statusValue;
        this.statusText = statusText;
        this.backgroundColor = backgroundColor;
        this.foreColor = foreColor;
    }

    public Status copy()
    {
        return new Status(this.statusValue, this.statusText, this.backgroundColor, this.foreColor);
    }
}
