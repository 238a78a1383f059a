/*
 * Serializes permit options into a SOAP request through ksoap2's KvmSerializable. Indexes 0 to 4
 * select the same field in getProperty, setProperty and getPropertyInfo, and the last of these
 * supplies each element's name, type and namespace.
 */
package com.galneria.android.seefx.webservice;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;

public class SeeFxPermitOptions implements KvmSerializable {
	public int maxNumTransfer;

	public long transferQuota;

	public boolean transferPassword;

	public Date validTo;

	/**
	 * Written as a vector of string elements named Recipients.
	 */
	public Vector<String> recipientsList;

	/**
	 * The value at each index must match the name and type given for that index in
	 * getPropertyInfo; for example, index 1 pairs recipientsList with RecipientsList.
	 */
	@Override
	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return maxNumTransfer;
		case 1:
			return recipientsList;
		case 2:
			return transferPassword;
		case 3:
			return transferQuota;
		case 4:
			return validTo;
		default:
			return null;

		}

	}

	@Override
	public int getPropertyCount() {

		// Must equal the number of indexes handled in the three switches.
		return 5;
	}

	@Override
	public void setProperty(int index, Object value) {

		// Numbers are parsed from toString, so boxed values and their text both work; a bad number
		// throws, and any boolean text other than "true" (in any case) becomes false. Unknown
		// indexes are ignored.
		switch (index) {
		case 0:
			maxNumTransfer = Integer.parseInt(value.toString());
			break;
		case 1:
			recipientsList = (Vector) value;
			break;
		case 2:
			transferPassword = Boolean.parseBoolean(value.toString());
			break;
		case 3:
			transferQuota = Long.parseLong(value.toString());
			break;
		case 4:
			this.validTo = (Date) value;
			break;
		default:
			break;

		}
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo propertyInfo) {
		switch (index) {
		case 0:
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name = "MaxNumTransfer";
			propertyInfo.namespace = Webservice.NAMESPACE;
			break;
		case 1:
			propertyInfo.type = PropertyInfo.VECTOR_CLASS;
			propertyInfo.name = "RecipientsList";
			propertyInfo.namespace = Webservice.NAMESPACE;
			// elementType describes each item of the vector, not the vector itself.
			propertyInfo.elementType = new PropertyInfo();
			propertyInfo.elementType.type = PropertyInfo.STRING_CLASS;
			propertyInfo.elementType.name = "Recipients";
			propertyInfo.elementType.namespace = Webservice.NAMESPACE;
			break;
		case 2:
			propertyInfo.type = PropertyInfo.BOOLEAN_CLASS;
			propertyInfo.name = "TransferPasswordProtectionEnabled";
			propertyInfo.namespace = Webservice.NAMESPACE;
			break;
		case 3:
			propertyInfo.type = PropertyInfo.LONG_CLASS;
			propertyInfo.name = "TransferQuota";
			propertyInfo.namespace = Webservice.NAMESPACE;
			break;
		case 4:
			propertyInfo.type = MarshalDate.DATE_CLASS;
			propertyInfo.name = "ValidTo";
			propertyInfo.namespace = Webservice.NAMESPACE;
			break;
		default:
			break;

		}

	}

}
