/*
 * Builds FileInfo and ShareInfo SOAP objects by hand, shaped like the server's answers, and checks
 * how SeeFxFileInfo, SeeFxShareInfo, FileItem and DataStoreItem read them. The helper so turns
 * name/value pairs into a SoapObject. It wraps strings as SoapPrimitive and skips null values, so
 * an element can be left out entirely. fileInfo and share fill every other field with fixed
 * values, so each test varies only dates or paths. Expected dates are written as UTC instants, so
 * each date assertion also checks that the parsed offset was applied.
 */
package com.galneria.android.seefx.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galneria.android.seefx.data.DataStoreItem;
import com.galneria.android.seefx.data.FileItem;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class FileInfoParsingTest
{
	// dates come as yyyy-MM-dd'T'HH:mm:ss.SSS+hh:mm and keep their offset
	@Test
	public void serverDatesParseWithTheirOffset()
	{
		SeeFxFileInfo file = new SeeFxFileInfo(fileInfo("/My Files/a.txt", "2013-05-14T12:30:00.123+02:00", "2013-01-02T03:04:05.006-05:00", "2013-12-31T23:59:59.999+00:00"));
		// 12:30:00.123 at +02:00 is 10:30:00.123 UTC; the milliseconds must survive the parse.
		assertEquals(at("2013-05-14T10:30:00.123Z"), file.lastAccess);
		// A negative offset adds hours: 03:04:05.006 at -05:00 is 08:04:05.006 UTC.
		assertEquals(at("2013-01-02T08:04:05.006Z"), file.created);
		assertEquals(at("2013-12-31T23:59:59.999Z"), file.lastModified);
		// A half-hour offset that crosses midnight: 00:15 on July 1 at +05:30 is 18:45 on June 30
		// UTC, so the date changes too.
		assertEquals(at("2013-06-30T18:45:00Z"), share("2013-07-01T00:15:00.000+05:30").createdAt);
	}

	// an absent value or an empty element ("anyType{}") gives no date (a FileItem then shows the epoch) and no description
	@Test
	public void missingOrEmptyValuesGiveNoDate()
	{
		// LastAccess is omitted (null skips the property), while Created and LastModified are
		// present but empty, so one object covers both shapes.
		SoapObject so = fileInfo("/My Files/a.txt", null, new SoapObject(null, "anyType"), new SoapObject(null, "anyType"));
		SeeFxFileInfo info = new SeeFxFileInfo(so);
		assertNull(info.lastAccess);
		assertNull(info.created);
		assertNull(info.lastModified);
		// fileInfo always sends Description as an empty element, so this expects the empty case to
		// read as "" rather than the text "anyType{}".
		assertEquals("", info.description);
		FileItem item = new FileItem(info);
		assertEquals(new Date(0), item.created);
		assertEquals(new Date(0), item.lastModified);
		assertNull(share(new SoapObject(null, "anyType")).createdAt);
		// share(null) leaves the CreatedAt element out altogether, the other missing-date shape.
		assertNull(share(null).createdAt);
	}

	// a listing drops the folders under /My Attachments/ (not its files), then sorts folders first, by name ignoring case
	@Test
	public void listingDropsAttachmentFoldersAndSortsFoldersFirst()
	{
		Vector<SoapObject> list = new Vector<SoapObject>();
		// The paths are given in mixed order and case, and they include the /My Attachments/
		// folder itself, a folder under it and a file under it.
		for (String path : new String[] { "/My Files/b.txt", "/My Attachments/", "/My Files/Zeta/", "/My Attachments/c.txt", "/My Attachments/Mail 1/", "/My Files/A.txt", "/My Files/alpha/" })
			list.add(fileInfo(path, null, null, null));
		// Conversion runs in two steps, SOAP objects to SeeFxFileInfo and those to DataStoreItem.
		// Collections.sort only reorders, so dropping the folders has to happen in this chain.
		Vector<DataStoreItem> items = DataStoreItem.convertToDataStoreItemsVector(SeeFxFileInfo.convertToFileInfoVector(list));
		Collections.sort(items);
		List<String> names = new ArrayList<String>();
		for (DataStoreItem item : items)
			names.add(item.name + (item.isDirectory() ? "/" : ""));
		// Of the seven entries, "My Attachments" and "Mail 1" are gone while c.txt stays. alpha
		// sorts before Zeta and A.txt before b.txt only because case is ignored.
		assertEquals(Arrays.asList("alpha/", "Zeta/", "A.txt", "b.txt", "c.txt"), names);
	}

	private static Date at(String instant)
	{
		return Date.from(Instant.parse(instant));
	}

	// a FileInfo as the stand-in sends it; a null date leaves its element out, an empty element is an empty SoapObject
	private static SoapObject fileInfo(String path, Object lastAccess, Object created, Object lastModified)
	{
		boolean folder = path.endsWith("/");
		// The search for the previous slash starts before the trailing one, so "/My Files/Zeta/"
		// yields "Zeta/", and the slash is then stripped to give "Zeta"; "/My Files/a.txt" gives
		// "a.txt".
		String name = path.substring(path.lastIndexOf('/', path.length() - 2) + 1).replace("/", "");
		// Size is "0" for folders and "5" for files, IsDirectory is the text "true" or "false",
		// and RightsList holds the Right element twice.
		return so("Name", name, "Path", path, "Description", new SoapObject(null, "anyType"), "CreatedBy", "user", "Size", folder ? "0" : "5", "LastAccess", lastAccess,
				"Created", created, "LastModified", lastModified, "IsDirectory", "" + folder, "CanDelete", "true", "RightsList", so("Right", "Read", "Right", "Write"));
	}

	private static SeeFxShareInfo share(Object createdAt)
	{
		return new SeeFxShareInfo(so("FolderPath", "/My Files/Team/", "Recipient", "bob@example.com", "CreatedAt", createdAt, "Rights", so("Right", "Read"), "IsSubscribed", "true"));
	}

	private static SoapObject so(Object... nameValues)
	{
		// Named "anyType", like the objects the envelope builds while parsing, so an object with
		// no properties prints as "anyType{}".
		SoapObject so = new SoapObject(null, "anyType");
		for (int i = 0; i < nameValues.length; i += 2)
		{
			// A null value models an element the server left out, as opposed to an empty
			// SoapObject, which models an element with no content.
			if (nameValues[i + 1] == null)
				continue;
			PropertyInfo p = new PropertyInfo();
			p.name = (String) nameValues[i];
			// Strings become SoapPrimitive, as parsed leaf text does; any other value, such as a
			// nested SoapObject, is stored as given.
			p.setValue(nameValues[i + 1] instanceof String ? new SoapPrimitive(null, p.name, (String) nameValues[i + 1]) : nameValues[i + 1]);
			so.addProperty(p);
		}
		return so;
	}
}
