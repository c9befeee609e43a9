package et.cqnl.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Date;

/**
 * ISO 8601 text for dates (UTC, with milliseconds), and back from any ISO 8601 form; null stays null.
 */
public final class DateTools
{
	public static String toISO8601String(Date date)
	{
		return date == null ? null : new DateTime(date, DateTimeZone.UTC).toString();
	}

	public static Date parseISO8601Date(String text)
	{
		return text == null ? null : ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text).toDate();
	}
}
