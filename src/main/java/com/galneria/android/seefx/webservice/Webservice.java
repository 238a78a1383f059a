/*
 * Sends SOAP requests to three server services (file transfer, share management and policy
 * management) and reports each outcome to a delegate. Each public request method builds a
 * SoapObject with typed properties through the createProperty helpers, wraps it in a SOAP 1.1
 * envelope, and creates a transport for the configured server base plus the service path. Most
 * methods then call execute, so doInBackground performs the call off the main thread and
 * onPostExecute routes the result or caught exception to one delegate callback. The two Sync
 * methods run both steps on the calling thread instead. An AsyncTask may be executed only once per
 * instance.
 */
package com.galneria.android.seefx.webservice;

import android.os.AsyncTask;

import com.galneria.android.seefx.settings.Settings;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import org.apache.http.auth.AuthenticationException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class Webservice extends AsyncTask<Object, Void, Object>
{
    /**
     * Each service has a namespace for its request elements and a path appended to the server base
     * URL, and a request must use the matching pair.
     */
    static String NAMESPACE = "http://uri.galneria.com/seefx/fileTransfer/2";
    static String URL = "/ws/FileTransferService2";

    static String SHARE_NAMESPACE = "http://uri.galneria.com/seefx/shareManagement";
    static String SHARE_URL = "/ShareManagementService";

    static String POLICY_NAMESPACE = "http://uri.galneria.com/seefx/policyManagement/v1";
    static String POLICY_URL = "/ws/PolicyManagementService";

    /**
     * delegate receives every callback and also supplies the activity wrapper used for settings
     * and for the transport call; identifier is fixed at construction and only read by
     * isIdentified.
     */
    private WebserviceDelegate delegate;
    private String identifier;
    private boolean debug = false;

    // Constructor
    public Webservice(WebserviceDelegate delegate, String identifier)
    {
        this.delegate = delegate;
        this.identifier = identifier;
    }


    // Request server version; the result is delivered asynchronously to the delegate
    public String getApplicationVersion()
    {
        String version = "";
        try
        {
            final SoapObject request = new SoapObject(NAMESPACE, "GetApplicationVersion");
            // The client identifies itself with a fixed description string.
            request.addProperty(this.createProperty("ClientVersionInfo", "Android app"));
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(), true);
            execute(androidHttpTransport, envelope);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return version;
    }

    // List folder contents
    public void getContentForPath (String fullPath)
    {
        final SoapObject request = new SoapObject(NAMESPACE, "ListContent");
        request.addProperty(this.createProperty("FullPath", fullPath));
        request.addProperty(this.createProperty("IncludeDirectories", true));
        request.addProperty(this.createProperty("IncludePending", true));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(), true);
        execute(androidHttpTransport, envelope);
    }

    // Delete item or move to recycle bin
    public void delete (String fullPath, boolean deleteImmediately)
    {
        final SoapObject request = new SoapObject(NAMESPACE, "DeleteItem");
        request.addProperty(this.createProperty("FullPath", fullPath));
        request.addProperty(this.createProperty("DeleteImmediately", deleteImmediately));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(), true);
        execute(androidHttpTransport, envelope);

    }

    // Create upload URL
    public void createUploadUrlSync(String fullPath, long size, String description)
    {
        final SoapObject request = new SoapObject(NAMESPACE, "CreateUploadURL");
        request.addProperty(this.createProperty("FullPath", fullPath));
        request.addProperty(this.createProperty("Size", size));
        request.addProperty(this.createProperty("OnFileExists", "AutoRename"));
        request.addProperty(this.createProperty("Description", description));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(),true);

        // Calls doInBackground and onPostExecute directly instead of execute, so the request
        // blocks the calling thread and the delegate callback fires before this method returns. A
        // caller on the main thread would block it for the whole request.
        Object result = doInBackground(androidHttpTransport, envelope);
        onPostExecute(result);
    }

    // Create download URL
    public void createDownloadUrlSync(String fullPath)
    {
        final SoapObject request = new SoapObject(NAMESPACE, "GetDownloadURL");
        request.addProperty(this.createProperty("FullPath", fullPath));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(), true);

        // Same synchronous pattern as createUploadUrlSync: the delegate gets the result before
        // this returns.
        Object result = doInBackground(androidHttpTransport, envelope);
        onPostExecute(result);

    }

    // Rename or move item
    public void moveItem (String sourceItemPath, String destItemPath)
    {
        final SoapObject request = new SoapObject(NAMESPACE, "MoveFile");
        request.addProperty(this.createProperty("FullPathSourceFile", sourceItemPath));
        request.addProperty(this.createProperty("FullPathDestinationFolder", destItemPath));
        request.addProperty(this.createProperty("OnFileExists", "AutoRename"));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(), true);
        execute(androidHttpTransport, envelope);

    }

    // Empty recycle bin
    public void emptyRecycleBin ()
    {
        final SoapObject request = new SoapObject(NAMESPACE, "EmptyRecycleBin2");
        request.addProperty(this.createProperty("NotUsed", "NotUsed"));
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(), true);
        execute(androidHttpTransport, envelope);

    }

    /**
     * Requests an upload permit for itemPath. The options object carries recipients, password
     * flag, transfer limit, quota and expiry, while the mail parameters go as separate string
     * properties.
     */
    public void createUploadPermit (String itemPath, Vector<String> recipients, boolean usePassword, String subject, String threadId, String locale, int validFor, int validForCorrector, int maxNoDl, long quota)
    {
        SeeFxPermitOptions po = new SeeFxPermitOptions();
        po.maxNumTransfer = maxNoDl;
        po.recipientsList = recipients;
        po.transferPassword = usePassword;
        Calendar cal = Calendar.getInstance();
        // Expiry is now plus validFor days plus validForCorrector seconds, in the device time
        // zone. For example, 7 and -60 give seven days from now less one minute, and negative
        // values move it earlier.
        cal.add(Calendar.DATE,validFor);
        cal.add(Calendar.SECOND,validForCorrector);
        po.validTo = cal.getTime();
        po.transferQuota = quota;

        PropertyInfo pi = new PropertyInfo();
        pi.setName("PermitOptions");
        pi.setNamespace(NAMESPACE);
        pi.setType(SeeFxPermitOptions.class);
        pi.setValue(po);

        final SoapObject request = new SoapObject(NAMESPACE, "CreateUploadPermit2");
        request.addProperty(this.createProperty("FullPath", itemPath));
        request.addProperty(this.createProperty("PasswordMailSubject", subject));
        request.addProperty(this.createProperty("PasswordMailThreadId", threadId));
        request.addProperty(this.createProperty("PasswordMailLocale", locale));
        request.addProperty(pi);
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Registers ksoap2's Date marshaller on this envelope so validTo, a java.util.Date, can be
        // written into the request.
        new MarshalDate().register(envelope);

        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(), true);
        execute(androidHttpTransport, envelope);
    }

    /**
     * Same as createUploadPermit, except that there is no quota parameter and the quota is fixed
     * at 999999999.
     */
    public void createDownloadPermit (String itemPath, Vector<String> recipients, boolean usePassword, String subject, String threadId, String locale, int validFor, int validForCorrector, int maxNoDl)
    {
        SeeFxPermitOptions po = new SeeFxPermitOptions();
        po.maxNumTransfer = maxNoDl;
        po.recipientsList = recipients;
        po.transferPassword = usePassword;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE,validFor);
        cal.add(Calendar.SECOND,validForCorrector);
        po.validTo = cal.getTime();
        po.transferQuota = 999999999L;

        PropertyInfo pi = new PropertyInfo();
        pi.setName("PermitOptions");
        pi.setNamespace(NAMESPACE);
        pi.setType(SeeFxPermitOptions.class);
        pi.setValue(po);

        final SoapObject request = new SoapObject(NAMESPACE,"CreateDownloadPermit2");
        request.addProperty(this.createProperty("FullPath",itemPath));
        request.addProperty(this.createProperty("PasswordMailSubject",subject));
        request.addProperty(this.createProperty("PasswordMailThreadId",threadId));
        request.addProperty(this.createProperty("PasswordMailLocale",locale));
        request.addProperty(pi);
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        new MarshalDate().register(envelope);

        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getFileTransferUrl(),true);
        execute(androidHttpTransport,envelope);
    }

    public void getShareInfoForFolder (String path)
    {
        final SoapObject request = new SoapObject(SHARE_NAMESPACE,"GetShareInfosForFolder");
        // The three-argument overload is needed here, because the two-argument one would place
        // FullPath in the file-transfer namespace instead of the share namespace.
        request.addProperty(this.createProperty("FullPath", path, SHARE_NAMESPACE));

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getShareManagementUrl(),true);
        execute(androidHttpTransport,envelope);

    }

    public void getSubscriptionsList()
    {
        final SoapObject request = new SoapObject(SHARE_NAMESPACE,"GetSubscriptionList");

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getShareManagementUrl(),true);
        execute(androidHttpTransport,envelope);

    }

    public void setSubscription (SeeFxSubscription sub)
    {
        // Rebuilds the subscription as a nested Subscription element in the share namespace, using
        // the same property names the SeeFxSubscription constructor reads, so a parsed
        // subscription can be edited and sent back.
        SoapObject so = new SoapObject(SHARE_NAMESPACE,"Subscription");
        so.addProperty(this.createProperty("Id", sub.id, SHARE_NAMESPACE));
        so.addProperty(this.createProperty("InternalName", sub.internalName, SHARE_NAMESPACE));
        so.addProperty(this.createProperty("IsNotifyMe", sub.isNotifyMe, SHARE_NAMESPACE));
        so.addProperty(this.createProperty("Owner", sub.owner, SHARE_NAMESPACE));
        so.addProperty(this.createProperty("Path", sub.path, SHARE_NAMESPACE));
        so.addProperty(this.createProperty("PublicName", sub.publicName, SHARE_NAMESPACE));
        // Each right becomes its own repeated Rights property holding its toString text, matching
        // the repeated entries the constructor scans. The order follows the set's iteration order,
        // an empty set adds none, and rights must be non-null.
        Right[] r = sub.rights.toArray(new Right[0]);
        for (int i = 0; i < r.length; i++)
        {
            so.addProperty(this.createProperty("Rights", r[i].toString(), SHARE_NAMESPACE));
        }
        so.addProperty(this.createProperty("IsSubscribed", sub.isSubscribed, SHARE_NAMESPACE));

        final SoapObject request = new SoapObject(SHARE_NAMESPACE,"SetSubscription");
        // addSoapObject nests the element as the single child of the SetSubscription request.
        request.addSoapObject(so);

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getShareManagementUrl(),true);
        execute(androidHttpTransport,envelope);


    }

    public void getPolicies()
    {
        // Sent with no parameters to the policy-management URL.
        final SoapObject request = new SoapObject(POLICY_NAMESPACE,"GetPolicies");

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        final KSoap2HttpTransportMimeExtension androidHttpTransport = new KSoap2HttpTransportMimeExtension(getPolicyManagementUrl(),true);
        execute(androidHttpTransport,envelope);

    }

    // Check if request has been initiated by this instance of a webservice object
    public boolean isIdentified (String identifier)
    {
        // Comparison ignores case. This instance's identifier must be non-null, while a null
        // argument simply yields false.
        return this.identifier.equalsIgnoreCase(identifier);
    }

    ////
    //
    // Private helper: Service URL getters
    private String getFileTransferUrl()
    {
        // Read from Settings on each call, so a changed server setting applies to the next
        // request. The service paths begin with a slash, so the stored base is expected without a
        // trailing one.
        return Settings.getServerUrl(this.delegate.getActivityWrapper()) + URL;
    }

    private String getShareManagementUrl()
    {
        return Settings.getServerUrl(this.delegate.getActivityWrapper()) + SHARE_URL;
    }

    private String getPolicyManagementUrl()
    {
        return Settings.getServerUrl(this.delegate.getActivityWrapper()) + POLICY_URL;
    }

    ////
    //
    // Private helper: Convenience method for property creation
    private PropertyInfo createProperty(String key, String value)
    {
        // Two-argument forms default to the file-transfer namespace, so share requests must pass
        // SHARE_NAMESPACE explicitly.
        return createProperty (key, value, NAMESPACE);
    }

    private PropertyInfo createProperty(String key, String value, String namespace)
    {
        final PropertyInfo pi = new PropertyInfo();
        pi.setName(key);
        pi.setValue(value);
        // The declared Java type selects how the envelope encodes the value.
        pi.setType(String.class);
        pi.setNamespace(namespace);

        return pi;
    }

    /**
     * Has no namespace parameter, so long values such as Size always go in the file-transfer
     * namespace.
     */
    private PropertyInfo createProperty(String key, long value)
    {
        final PropertyInfo pi = new PropertyInfo();
        pi.setName(key);
        pi.setValue(value);
        pi.setType(Long.class);
        pi.setNamespace(NAMESPACE);

        return pi;
    }

    private PropertyInfo createProperty(String key, boolean value)
    {
        return createProperty(key, value, NAMESPACE);
    }

    private PropertyInfo createProperty(String key, boolean value, String namespace)
    {
        final PropertyInfo pi = new PropertyInfo();
        pi.setName(key);
        pi.setValue(value);
        pi.setType(Boolean.class);
        pi.setNamespace(namespace);

        return pi;
    }

    ////
    //
    // Private AsyncTask implementation
    @Override
    protected Object doInBackground(Object... params)
    {
        Object o;

        // Argument errors are returned as IllegalArgumentException values rather than thrown, so
        // onPostExecute can report them through webServiceProfileEnsuranceDidFailWithError. The
        // public methods always pass a transport followed by an envelope.
        if (params.length != 2)
        {
            o = new IllegalArgumentException("Call to background task failed! This is a bug! Invalid argument count");
        }
        else if (!(params[0] instanceof KSoap2HttpTransportMimeExtension))
        {
            o = new IllegalArgumentException("Call to background task failed! This is a bug! Invalid argument 1");
        }
        else if (!(params[1] instanceof SoapSerializationEnvelope))
        {
            o = new IllegalArgumentException("Call to background task failed! This is a bug! Invalid argument 2");
        }
        else
        {
            KSoap2HttpTransportMimeExtension androidHttpTransport = (KSoap2HttpTransportMimeExtension)params[0];
            SoapSerializationEnvelope envelope = (SoapSerializationEnvelope)params[1];

            try
            {
                if (this.debug)
                {
                    androidHttpTransport.debug = true;
                }
                // For execute calls this runs on the background thread, so getActivityWrapper is
                // called off the main thread. On success, the object from getResponse becomes the
                // task result.
                androidHttpTransport.call(envelope, this.delegate.getActivityWrapper());
                o = envelope.getResponse();
            }
            catch (IOException e)
            {
                o = e;
            }
            catch (XmlPullParserException e)
            {
                o = e;
            }
            catch (AuthenticationException e)
            {
                o = e;
            }
            finally
            {
                if (this.debug)
                {
                    System.out.println("Webservice call:");
                    System.out.println(androidHttpTransport.requestDump);
                    System.out.println("Webservice response:");
                    System.out.println(androidHttpTransport.responseDump);
                }
            }
        }

        return o;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // Checks run in this order. Anything that is none of these four exception types, including
        // a null response, goes to webServiceDidFinishWithResult, where the delegate must cast it.
        // Fixed strings replace the exception messages, except for argument errors.
        if (result instanceof IllegalArgumentException)
        {
            IllegalArgumentException iae = (IllegalArgumentException)result;
            delegate.webServiceProfileEnsuranceDidFailWithError(this, iae.getMessage());
        }
        else if  (result instanceof AuthenticationException)
        {
            delegate.webServiceDidFinishWithAuthenticationError(this, "Auth error");
        }
        else if (result instanceof IOException)
        {
            delegate.webServiceDidFinishWithNetworkError(this, "Network error");
        }
        else if (result instanceof XmlPullParserException)
        {
            delegate.webServiceDidFinishWithSOAPError(this, "Soap error");
        }
        else
        {
            delegate.webServiceDidFinishWithResult(this, result);
        }
    }
}
