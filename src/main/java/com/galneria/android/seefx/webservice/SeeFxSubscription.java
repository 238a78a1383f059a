/*
 * Holds one share subscription parsed from a SOAP result and orders subscriptions for display. The
 * constructor copies the plain fields and gathers every repeated Rights entry into a set.
 * compareTo puts subscribed entries first, and the static converter maps a result list to
 * subscriptions in input order. Webservice.setSubscription writes the same fields back as a
 * request.
 */
package com.galneria.android.seefx.webservice;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SeeFxSubscription implements Comparable<SeeFxSubscription>
{
    public String id;
    public String internalName;
    public boolean isNotifyMe;
    public String owner;
    public String path;
    public String publicName;
    public Set<Right> rights;
    public boolean isSubscribed;
    public boolean isSubscribedGuiValue;
    public boolean isNotifyMeGuiValue;

    public SeeFxSubscription(SoapObject result)
    {
        this.id = result.getPropertySafelyAsString("Id");
        this.internalName = result.getPropertySafelyAsString("InternalName");
        this.isNotifyMe = Boolean.parseBoolean(result.getPropertySafelyAsString("IsNotifyMe"));
        this.owner = result.getPropertySafelyAsString("Owner");
        this.path = result.getPropertySafelyAsString("Path");
        this.publicName = result.getPropertySafelyAsString("PublicName");

        if (result.hasProperty("Rights"))
        {
            Set<Right> aSet = new HashSet<Right>();
            PropertyInfo pi = new PropertyInfo();

            // Rights arrive as repeated properties with the same name, so every property is
            // scanned by index rather than looked up by name. Matching is case-insensitive, and
            // values other than the four known rights are skipped; for example, entries Read,
            // write and Share give a set of Read and Write.
            for (int i = 0; i< result.getPropertyCount(); i++)
            {
                result.getPropertyInfo(i,pi);

                if ("Rights".equalsIgnoreCase(pi.name))
                {
                    String value = pi.getValue().toString();

                    if ("Read".equalsIgnoreCase(value))
                    {
                        aSet.add(Right.Read);
                    }
                    else if ("Write".equalsIgnoreCase(value))
                    {
                        aSet.add(Right.Write);
                    }
                    else if ("Delete".equalsIgnoreCase(value))
                    {
                        aSet.add(Right.Delete);
                    }
                    else if ("Permit".equalsIgnoreCase(value))
                    {
                        aSet.add(Right.Permit);
                    }
                }
            }
            this.rights = aSet;
        }
        else
        {
            // Without any Rights entry the set is empty, never null, so setSubscription can always
            // call toArray on it.
            this.rights = new HashSet<Right>();
        }
        this.isSubscribed = Boolean.parseBoolean(result.getPropertySafelyAsString("IsSubscribed"));

    }

    /**
     * Owner comparison ignores case but public-name comparison does not, and both fields must be
     * non-null. Example: owners alice and ALICE tie, so Docs sorts before archive because 'D' (68)
     * is below 'a' (97).
     */
    @Override
    public int compareTo(SeeFxSubscription sub2)
    {
        // Subscribed elements are placed first
        if (this.isSubscribed && !sub2.isSubscribed)
        {
            return -1;
        }
        else if (!this.isSubscribed && sub2.isSubscribed)
        {
            return 1;
        }
        else
        {
            // Otherwise sort by owner, then by public name
            if (this.owner.equalsIgnoreCase(sub2.owner))
            {
                return this.publicName.compareTo(sub2.publicName);
            }
            else
            {
                return this.owner.compareToIgnoreCase(sub2.owner);
            }
        }
    }



    public String rightsLabel()
    {
        return Right.rightsLabelFromSet(rights);
    }

    public static Vector<SeeFxSubscription> convertToSubsctiptions(Vector<SoapObject> resultList)
    {
        Vector<SeeFxSubscription> infos = new Vector<SeeFxSubscription>(resultList.size());

        for (SoapObject object : resultList)
        {
            infos.addElement(new SeeFxSubscription(object));
        }

        return infos;
    }

}
