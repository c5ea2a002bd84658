/*
 * Builds the text frames sent to the server: a header whose fields are each followed by ©, and a
 * body of values joined with ® and closed by ♠♣♦♥.
 */
package de.sellanix.TarisMobile;

public class MessageFormatter
{
	public static String PrepareHeader(String CompanyID, String Password, String CarNumber, String Command)
	{
		return CompanyID + "©" + Password + "©" + CarNumber + "©" + Command + "©";
    }

    public static String PrepareHeader(String CompanyID, String Password, String CarNumber, String Command, String uuid)
    {
    	// The uuid becomes a fifth header field, also followed by ©.
    	return PrepareHeader(CompanyID, Password, CarNumber, Command) + uuid + "©";
    }
   
    public static String PrepareBody(String[] arrIn)
    {
        String strReturn = "";
        for (int i = 0; i < arrIn.length; i++)
        {
            strReturn = strReturn + arrIn[i];
            if (i < arrIn.length - 1)
            {
                strReturn = strReturn + "®";
            }
        }
        // An empty array yields only the closing marker.
        return strReturn + "♠♣♦♥";
    }
}
