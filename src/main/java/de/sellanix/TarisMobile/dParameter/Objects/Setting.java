/*
 * Mutable name and value pair for one entry of the settings file.
 */
package de.sellanix.TarisMobile.dParameter.Objects;

public class Setting
{
    public String name;
    public String value;

    public Setting()
    {
    }

    public Setting(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * Lets SettingParser store a snapshot of its reused instance.
     */
    public Setting copy()
    {
        // The copy is a separate instance, so later changes to the reused one do not reach it; the
        // two strings themselves are shared.
        return new Setting(this.name, this.value);
    }
}
