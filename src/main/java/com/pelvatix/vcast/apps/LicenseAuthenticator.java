package com.pelvatix.vcast.apps;

import com.brilavex.common.app.ApplicationDelegate;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The license check. A license is the licenseXml text the server answers to checkLicense,
 * loginAndCheckLicense and purchaseLicense: a license element with one child element per field,
 * <pre>
 * &lt;license&gt;&lt;Keyword&gt;kor_color30&lt;/Keyword&gt;&lt;MDN&gt;5555550100&lt;/MDN&gt;&lt;MEID&gt;12812192180&lt;/MEID&gt;
 * &lt;StartDate&gt;1300000000000&lt;/StartDate&gt;&lt;EndDate&gt;1400000000000&lt;/EndDate&gt;
 * &lt;Price&gt;$2.99&lt;/Price&gt;&lt;PriceType&gt;Subscription&lt;/PriceType&gt;&lt;/license&gt;
 * </pre>
 * Keyword, MDN, MEID and StartDate are required; dates are milliseconds since the epoch, and a
 * license without EndDate does not end. A license is valid only for its keyword, for this device
 * (the MSISDN and ESN its platform adapter reports, the MDN and MEID sent when requesting it) and
 * from StartDate up to, not including, EndDate. The license carries no signature: nothing in the
 * code holds a key to verify one, so a license is trusted as it came from the server.
 */
public class LicenseAuthenticator
{
	private static final String KEYWORD = "Keyword", MDN = "MDN", MEID = "MEID", START = "StartDate", END = "EndDate";
	private static final long MILLIS_IN_MINUTE = 60 * 1000L;
	private static final long MILLIS_IN_DAY = 24 * 60 * MILLIS_IN_MINUTE;

	private static final Pattern ROOT = Pattern.compile("\\s*(<\\?xml[^>]*\\?>)?\\s*<license>");
	private static final Pattern FIELD = Pattern.compile("\\s*<([A-Za-z][A-Za-z0-9_.-]*)>([^<]*)</\\1>");
	private static final String[][] ENTITIES = { { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" },
			{ "&apos;", "'" }, { "&amp;", "&" } };

	private final ApplicationDelegate delegate;
	private DatabaseHelper db;

	/**
	 * @param delegate gives the platform adapter that identifies this device
	 */
	public LicenseAuthenticator(ApplicationDelegate delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * @return true only for a well-formed license for this keyword and this device, valid now
	 */
	public boolean checkLicense(byte[] license, String keyword)
	{
		Hashtable fields = parse(license);
		if (fields == null || keyword == null || !keyword.equals(fields.get(KEYWORD)))
		{
			return false;
		}
		PlatformAdapter adapter = delegate == null ? null : delegate.getPlatformAdapter();
		if (adapter == null || !fields.get(MDN).equals(adapter.getMSISDN()) || !fields.get(MEID).equals(adapter.getESN()))
		{
			return false;
		}
		long now = getTime();
		return date(fields, START, -1) <= now && now < date(fields, END, Long.MAX_VALUE);
	}

	/**
	 * @return true if the field of a well-formed license reads "Subscription"
	 */
	public boolean checkSubscriptionData(String license, String field)
	{
		return "Subscription".equalsIgnoreCase(getValue(license, field));
	}

	/**
	 * @return the field's text, or null if the field is missing or the license is malformed
	 */
	public String getValue(String license, String field)
	{
		Hashtable fields = parse(license);
		return fields == null ? null : (String) fields.get(field);
	}

	/**
	 * @return whole days from now to the license's end, rounded up and 0 once ended; -1 for a
	 *         missing or malformed license, or one without end
	 */
	public int getDaysRemaining(byte[] license, long now)
	{
		Hashtable fields = parse(license);
		if (fields == null || fields.get(END) == null)
		{
			return -1;
		}
		long left = date(fields, END, 0) - now;
		return left <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, (left + MILLIS_IN_DAY - 1) / MILLIS_IN_DAY);
	}

	/**
	 * Converts a license to the legacy form that BlackBerry installLicense reads:
	 * "Subscription" followed by the minutes left before its end, or "Full" for a license without end.
	 * @return the legacy license, or null for a missing or malformed license
	 */
	public static byte[] convertToLegacyLicense(byte[] license)
	{
		Hashtable fields = parse(license);
		if (fields == null)
		{
			return null;
		}
		if (fields.get(END) == null)
		{
			return "Full".getBytes();
		}
		long minutes = Math.max(0, (date(fields, END, 0) - networkTime()) / MILLIS_IN_MINUTE);
		return ("Subscription" + Math.min(Integer.MAX_VALUE, minutes)).getBytes();
	}

	private static long networkTime()
	{
		HornbillPlatformAdapter hornbill = HornbillPlatformAdapter.getInstance();
		long now = hornbill == null ? 0 : hornbill.getNetworkTime();
		return now > 0 ? now : System.currentTimeMillis();
	}

	/**
	 * The network time, never earlier than the last time this device has seen, so that a clock set
	 * back does not revive an expired license.
	 */
	private synchronized long getTime()
	{
		long now = networkTime();
		try
		{
			HornbillPlatformAdapter hornbill = HornbillPlatformAdapter.getInstance();
			if (db == null && hornbill != null)
			{
				db = hornbill.createDBHelper(delegate);
			}
			if (db != null)
			{
				long last = 0;
				for (Enumeration e = db.selectAll(); e.hasMoreElements();)
				{
					last = Math.max(last, Long.parseLong((String) e.nextElement()));
				}
				if (now < last)
				{
					now = last;
				}
				else
				{
					db.deleteAll();
					db.insert(Long.toString(now));
				}
				db.cleanup();
			}
		}
		catch (RuntimeException e)
		{
			HLogger.warn("LicenseAuthenticator: last known time unavailable: " + e);
		}
		return now;
	}

	private static long date(Hashtable fields, String key, long absent)
	{
		String value = (String) fields.get(key);
		if (value == null)
		{
			return absent;
		}
		try
		{
			long date = Long.parseLong(value);
			return date < 0 ? -1 : date;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static Hashtable parse(byte[] license)
	{
		try
		{
			return license == null ? null : parse(new String(license, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/**
	 * @return the fields, or null unless the text is exactly a license element of distinct fields
	 *         with the required ones present and the dates numbers
	 */
	private static Hashtable parse(String license)
	{
		if (license == null)
		{
			return null;
		}
		Matcher m = ROOT.matcher(license);
		if (!m.lookingAt())
		{
			return null;
		}
		int at = m.end();
		Hashtable fields = new Hashtable();
		m = FIELD.matcher(license);
		for (m.region(at, license.length()); m.lookingAt(); m.region(at, license.length()))
		{
			String value = unescape(m.group(2).trim());
			if (value == null || fields.put(m.group(1), value) != null)
			{
				return null;
			}
			at = m.end();
		}
		if (!"</license>".equals(license.substring(at).trim()) || empty(fields, KEYWORD) || empty(fields, MDN)
				|| empty(fields, MEID) || date(fields, START, -1) < 0 || date(fields, END, 0) < 0)
		{
			return null;
		}
		return fields;
	}

	private static boolean empty(Hashtable fields, String key)
	{
		return fields.get(key) == null || ((String) fields.get(key)).length() == 0;
	}

	private static String unescape(String text)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '&')
			{
				int k = 0;
				while (k < ENTITIES.length && !text.startsWith(ENTITIES[k][0], i))
				{
					k++;
				}
				if (k == ENTITIES.length)
				{
					return null;
				}
				sb.append(ENTITIES[k][1]);
				i += ENTITIES[k][0].length() - 1;
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
