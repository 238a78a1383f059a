/*
 * Builds share records from SOAP result objects. The constructor copies folder path, recipient,
 * creation time, rights and subscription flag out of one object, and the static converter maps a
 * whole list of results to records in the same order.
 */
package com.galneria.android.seefx.webservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class SeeFxShareInfo
{

    public String folderPath;
    public String recipient;
    public Date createdAt;
    public Set<Right> rights;
    public boolean isSubscribed;

    public SeeFxShareInfo (SoapObject result)
    {
        this.folderPath = result.getPropertySafelyAsString("FolderPath");
        this.recipient = result.getPropertySafelyAsString("Recipient");
        this.createdAt = this.toDate(result.getPropertySafelyAsString("CreatedAt"));
        this.rights = Right.createSet((SoapObject)result.getProperty("Rights"));
        this.isSubscribed = Boolean.parseBoolean(result.getPropertySafelyAsString("IsSubscribed"));
    }



    private Date toDate(String dateString)
    {
        Date tempdate = null;

        if (dateString != null && dateString.length() != 0)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            // SimpleDateFormat does not understand colon in time
            try
            {
                // The pattern's Z expects an offset like +0200, so the last colon, which must
                // belong to an offset such as +02:00, is cut out. With no colon at all,
                // substring(0, -1) throws and the result stays null.
                int colonpos = dateString.lastIndexOf(":");
                dateString = dateString.substring(0,colonpos) + dateString.substring(colonpos+1);
                tempdate = sdf.parse(dateString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return tempdate;
    }

    public static Vector<SeeFxShareInfo> convertToFileInfoVector(Vector<SoapObject> resultList)
    {
        // Presized to the input count, and the output order follows the input.
        Vector<SeeFxShareInfo> infos = new Vector<SeeFxShareInfo>(resultList.size());

        for (SoapObject object : resultList)
        {
            infos.addElement(new SeeFxShareInfo(object));
        }

        return infos;
    }


}
