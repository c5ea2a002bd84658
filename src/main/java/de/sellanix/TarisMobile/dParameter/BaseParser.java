/*
 * Shares setup for SAX-style parsers: a root element named configuration on which subclasses
 * register listeners, and parseXml, which opens the named file from the app's private storage and
 * feeds it as UTF-8 through the root's handler. Subclasses must attach listeners before calling
 * parseXml.
 */
package de.sellanix.TarisMobile.dParameter;

import android.content.Context;
import android.sax.RootElement;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class BaseParser
{

    protected String  fileName;
    protected RootElement   root;
    protected Context con;

    protected BaseParser(String fileName, Context con)
    {
        this.fileName = fileName;
        this.con = con;
        root = new RootElement("configuration");
    }

    protected InputStream getInputStream() throws FileNotFoundException
    {
        return con.openFileInput(fileName);
    }

    protected void parseXml()
    {
        try (InputStream in = getInputStream())
        {
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        }
        catch (Exception e)
        {
            // Any failure, including a missing file or an exception thrown inside a listener,
            // leaves as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
