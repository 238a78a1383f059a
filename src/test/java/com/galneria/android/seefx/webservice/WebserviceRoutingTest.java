/*
 * Calls Webservice.onPostExecute directly with each kind of result and records which delegate
 * method receives it, checking how each exception type maps to a callback. The delegate appends a
 * tag and message to calls, so one ordered list assertion covers every case.
 */
package com.galneria.android.seefx.webservice;

import static org.junit.Assert.assertEquals;

import com.galneria.android.seefx.util.ActivityWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class WebserviceRoutingTest
{
	@Test
	public void onPostExecuteSortsErrorsAndResultsToTheDelegate()
	{
		List<String> calls = new ArrayList<String>();
		WebserviceDelegate delegate = new WebserviceDelegate()
		{
			public ActivityWrapper getActivityWrapper()
			{
				return null;
			}

			public void webServiceDidFinishWithResult(Webservice w, Object result)
			{
				calls.add("result " + result);
			}

			public void webServiceProfileEnsuranceDidFailWithError(Webservice w, String error)
			{
				calls.add("profile " + error);
			}

			public void webServiceDidFinishWithNetworkError(Webservice w, String error)
			{
				calls.add("network " + error);
			}

			public void webServiceDidFinishWithSOAPError(Webservice w, String error)
			{
				calls.add("soap " + error);
			}

			public void webServiceDidFinishWithAuthenticationError(Webservice w, String error)
			{
				calls.add("auth " + error);
			}
		};
		Webservice ws = new Webservice(delegate, "x");
		ws.onPostExecute(new IllegalArgumentException("bad"));
		ws.onPostExecute(new AuthenticationException("401"));
		ws.onPostExecute(new IOException("down"));
		ws.onPostExecute(new XmlPullParserException("junk"));
		ws.onPostExecute("1.0");
		ws.onPostExecute(null);
		// IllegalArgumentException hands its own message to the profile callback, while the other
		// three errors arrive with fixed texts. A String or null result goes to
		// webServiceDidFinishWithResult unchanged.
		assertEquals(Arrays.asList("profile bad", "auth Auth error", "network Network error", "soap Soap error", "result 1.0", "result null"), calls);
	}
}
