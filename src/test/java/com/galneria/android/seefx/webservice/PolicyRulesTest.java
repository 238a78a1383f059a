/*
 * Checks the parsing and rule code of SeeFxPolicyPattern, SeeFxPolicyNumericRange,
 * SeeFxSubscription and Right against normal, missing and malformed values. The soap helper adds
 * each name/value pair as a property in the given order, so a name can repeat the way Rights does.
 * Each test builds objects straight through their constructors and asserts the result.
 */
package com.galneria.android.seefx.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/** The rules that permits, subscriptions and shares rest on, fed with SOAP objects as the server sends them. */
public class PolicyRulesTest
{
	/** A SOAP object with the given name/value pairs, repeated names allowed. */
	private static SoapObject soap(Object... pairs)
	{
		// Unlike the helper in FileInfoParsingTest, values are stored as given: a String stays a
		// String instead of becoming a SoapPrimitive, and null is not skipped.
		SoapObject so = new SoapObject("ns", "x");
		for (int i = 0; i < pairs.length; i += 2)
		{
			PropertyInfo pi = new PropertyInfo();
			pi.setName((String) pairs[i]);
			pi.setValue(pairs[i + 1]);
			so.addProperty(pi);
		}
		return so;
	}

	@Test
	public void patternDeniedWinsAllowedMustMatchWholeAddressEmptyIsValid()
	{
		SeeFxPolicyPattern p = new SeeFxPolicyPattern(soap("Allowed", "[^@]+@example\\.com", "Denied", "x@.*", "Other", ".*"));
		assertTrue(p.validateString("ann@example.com"));
		assertFalse("denied wins", p.validateString("x@example.com"));
		// Allowed matches only a prefix of this address, so the false requires the regex to cover
		// the whole string, not just find a match inside it.
		assertFalse("whole address", p.validateString("ann@example.com.evil.org"));
		assertFalse("not allowed", p.validateString("ann@other.org"));
		// Empty and null both count as valid, so a field left blank passes.
		assertTrue(p.validateString(""));
		assertTrue(p.validateString(null));
		SeeFxPolicyPattern denyOnly = new SeeFxPolicyPattern(soap("Denied", ".*@denied\\.example\\.com"));
		// With no Allowed element, any value that is not denied passes.
		assertTrue("no allowed list", denyOnly.validateString("ann@other.org"));
		assertFalse(denyOnly.validateString("x@denied.example.com"));
	}

	@Test
	public void numericRangeFallsBackToOneUnboundedAndMinimum()
	{
		SeeFxPolicyNumericRange given = new SeeFxPolicyNumericRange(soap("Minimum", "2", "Maximum", "9", "Default", "4"));
		assertEquals(Arrays.asList(2, 9, 4), Arrays.asList(given.minimum, given.maximum, given.defaultValue));
		SeeFxPolicyNumericRange missing = new SeeFxPolicyNumericRange(soap());
		// With no elements: minimum 1, maximum Integer.MAX_VALUE standing for no bound, and the
		// default equal to the minimum.
		assertEquals(Arrays.asList(1, Integer.MAX_VALUE, 1), Arrays.asList(missing.minimum, missing.maximum, missing.defaultValue));
		SeeFxPolicyNumericRange bad = new SeeFxPolicyNumericRange(soap("Minimum", "3", "Maximum", "lots", "Default", ""));
		// "lots" can't be parsed, so the maximum falls back to unbounded; the empty Default falls
		// back to the parsed minimum 3, not to 1.
		assertEquals(Arrays.asList(3, Integer.MAX_VALUE, 3), Arrays.asList(bad.minimum, bad.maximum, bad.defaultValue));
	}

	private static SeeFxSubscription sub(String owner, String name, boolean subscribed, String... rights)
	{
		// All subscriptions share Id 1, so the order checked below can come only from
		// IsSubscribed, Owner and PublicName.
		List<Object> pairs = new ArrayList<Object>(Arrays.asList("Id", "1", "Owner", owner, "PublicName", name, "IsSubscribed", String.valueOf(subscribed)));
		for (String r : rights)
			pairs.addAll(Arrays.asList("Rights", r));
		return new SeeFxSubscription(soap(pairs.toArray()));
	}

	@Test
	public void subscriptionsSortSubscribedFirstThenOwnerThenNameAndReadRepeatedRights()
	{
		List<SeeFxSubscription> subs = new ArrayList<SeeFxSubscription>(Arrays.asList(sub("carol", "Archive", false), sub("bob", "Drop box", true),
				sub("alice", "Reports", true), sub("alice", "Accounts", true)));
		Collections.sort(subs);
		List<String> order = new ArrayList<String>();
		for (SeeFxSubscription s : subs)
			order.add(s.owner + "/" + s.publicName);
		// carol is unsubscribed, so she goes last despite her name. Among the subscribed, alice
		// comes before bob, and alice's two sort by name, Accounts before Reports.
		assertEquals(Arrays.asList("alice/Accounts", "alice/Reports", "bob/Drop box", "carol/Archive"), order);
		// "read" counts as Read despite its case, the doubled Write counts once and the unknown
		// "Bogus" is dropped, leaving D and P unset.
		assertEquals("RW--", sub("a", "b", true, "read", "Write", "Write", "Bogus").rightsLabel());
		// No Rights property gives an empty set, shown as four dashes.
		assertEquals("----", sub("a", "b", true).rightsLabel());
	}

	@Test
	public void rightsLabelIsRWDPInOrderAndSetsReadPrimitivesIgnoringCase()
	{
		// Each letter has a fixed position, R W D P, and a missing right shows '-' in its place.
		assertEquals("RWDP", Right.rightsLabelFromSet(EnumSet.allOf(Right.class)));
		// The order of the arguments doesn't matter: Delete with Read gives R-D-.
		assertEquals("R-D-", Right.rightsLabelFromSet(EnumSet.of(Right.Delete, Right.Read)));
		// Here the values are SoapPrimitive. "write" matches ignoring case, and "Owner" is not a
		// Right, so it is left out of the set.
		SoapObject list = soap("Right", new SoapPrimitive("ns", "Right", "write"), "Right", new SoapPrimitive("ns", "Right", "Permit"),
				"Right", new SoapPrimitive("ns", "Right", "Owner"));
		assertEquals(EnumSet.of(Right.Write, Right.Permit), Right.createSet(list));
		assertEquals("----", Right.rightsLabelFromSet(Right.createSet(soap())));
	}
}
