/*
 * Reads server policy limits from one SOAP object into nine public fields, one per child property
 * of the same name. Each value is wrapped in a typed holder for a numeric range, a boolean switch
 * or an allow/deny pattern set.
 */
package com.galneria.android.seefx.webservice;

import org.ksoap2.serialization.SoapObject;

public class SeeFxPolicies {
	public SeeFxPolicyNumericRange DownloadPermitsMaxDownloads;
	public SeeFxPolicyBoolean DownloadPermitsPasswordRequired;
	public SeeFxPolicyPattern DownloadPermitsRecipients;
	public SeeFxPolicyNumericRange DownloadPermitsValidDays;
	public SeeFxPolicyNumericRange UploadPermitsMaxFiles;
	public SeeFxPolicyNumericRange UploadPermitsMaxVolume;
	public SeeFxPolicyBoolean UploadPermitsPasswordRequired;
	public SeeFxPolicyPattern UploadPermitsRecipients;
	public SeeFxPolicyNumericRange UploadPermitsValidDays;

	/**
	 * Each child is cast to SoapObject, so all nine must be complex values; adding a policy means
	 * adding a field and a line that both use the property's exact name.
	 */
	public SeeFxPolicies(SoapObject policy) {
		DownloadPermitsMaxDownloads = new SeeFxPolicyNumericRange(
				(SoapObject) policy.getProperty("DownloadPermitsMaxDownloads"));
		DownloadPermitsPasswordRequired = new SeeFxPolicyBoolean(
				(SoapObject) policy
						.getProperty("DownloadPermitsPasswordRequired"));
		DownloadPermitsRecipients = new SeeFxPolicyPattern(
				(SoapObject) policy.getProperty("DownloadPermitsRecipients"));
		DownloadPermitsValidDays = new SeeFxPolicyNumericRange(
				(SoapObject) policy.getProperty("DownloadPermitsValidDays"));
		UploadPermitsMaxFiles = new SeeFxPolicyNumericRange(
				(SoapObject) policy.getProperty("UploadPermitsMaxFiles"));
		UploadPermitsMaxVolume = new SeeFxPolicyNumericRange(
				(SoapObject) policy.getProperty("UploadPermitsMaxVolume"));
		UploadPermitsPasswordRequired = new SeeFxPolicyBoolean(
				(SoapObject) policy.getProperty("UploadPermitsPasswordRequired"));
		UploadPermitsRecipients = new SeeFxPolicyPattern(
				(SoapObject) policy.getProperty("UploadPermitsRecipients"));
		UploadPermitsValidDays = new SeeFxPolicyNumericRange(
				(SoapObject) policy.getProperty("UploadPermitsValidDays"));
	}

}
