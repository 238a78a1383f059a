/*
 * Reads the URL property of a SOAP response and returns it as a string.
 */
package com.galneria.android.seefx.webservice;

import org.ksoap2.serialization.SoapObject;

public class SeeFxSeeFxURL
{


    public static String SeeFxSeeFxUrlToString(SoapObject seeFxUrlResponse)
    {
        return seeFxUrlResponse.getPropertyAsString("URL");
    }


}
