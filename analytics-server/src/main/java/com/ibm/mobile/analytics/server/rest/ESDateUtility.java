package com.ibm.mobile.analytics.server.rest;

import com.ibm.mobile.analytics.server.rest.params.FilterParameters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ESDateUtility {

	private static final Logger logger = Logger.getLogger(ESDateUtility.class.getName());	
	private static final PeriodFormatter formatter;

	static {
		// Parses strings like "30s", "5m", "2h" or "1d"; each field is optional but they must
		// appear in this order.
		formatter = new PeriodFormatterBuilder()
				.appendSeconds().appendSuffix("s")
				.appendMinutes().appendSuffix("m")
				.appendHours().appendSuffix("h")
				.appendDays().appendSuffix("d")
				.toFormatter();
	}

	/**
	 * Evaluated in int arithmetic before widening; 86,400,000 fits in an int, but adding a larger
	 * unit this way would overflow.
	 */
	public static final long DAY_IN_MILLIS = 24 * 3600 * 1000;
	public static final long HOUR_IN_MILLIS = 3600 * 1000;
	public static final long MINUTE_IN_MILLIS = 60 * 1000;

	/**
	 * Build date range used for date entries into ElasticSearch database. fromDate and toDate values should be milliseconds since January
	 * 1, 1970 UTC time.
	 * 
	 * date range filter is ommitted when fromDate is * and toDate is * Otherwise, the appropriate range filter is returned with the bounded
	 * value set
	 * 
	 * @param fromDate
	 *            milliseconds since January 1, 1970, 00:00:00 GMT or *
	 * @param toDate
	 *            milliseconds since January 1, 1970, 00:00:00 GMT or *
	 * @param filterStr
	 *            The data field as a string
	 * @return the range filter to be used on a query
	 */

	public static FilterBuilder getSearchRangeFilter(String fromDate,
			String toDate, String filterStr) {

		// The builder is created before the wildcard check, so it is discarded when both bounds
		// are "*"; callers must handle a null return.
		RangeFilterBuilder filter = FilterBuilders.rangeFilter(filterStr);
		//No bound on either side, so no filter is needed
		if("*".equals(fromDate) && "*".equals(toDate))
			return null;
		
		// A null or "*" bound leaves that side open, so one "*" gives a one-sided range; set
		// bounds are inclusive.
		if (fromDate != null && !fromDate.equals("*")) {
			filter.from(fromDate);
			filter.includeLower(true);
		}

		if (toDate != null && !toDate.equals("*")) {
			filter.to(toDate);
			filter.includeUpper(true);
		}

		return filter;
	}

	public static String timestampToDate(Long timestamp) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss:SSS"); // User defined format
			sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // You can get a list of IDs with TimeZone.getAvailableIDs()
			return sdf.format( timestamp );
		} catch(Exception e) {
			return null;
		}
	}
	
	public static long getInterval(FilterParameters p) {
		// Missing, empty or wildcard bounds give a one-day interval; otherwise both dates must
		// parse as longs or a NumberFormatException escapes.
		if (p.getStartDate() == null || p.getStartDate().isEmpty() || p.getEndDate() == null || p.getEndDate().isEmpty()
				||p.getStartDate().equals("*") ||  p.getEndDate().equals("*"))
			return DAY_IN_MILLIS;

		Integer interval = p.getDataPoints();
		long elapsedTime = Long.parseLong(p.getEndDate()) - Long.parseLong(p.getStartDate());

		long millisInterval = 0;
		// Splits the span evenly over the requested points, e.g. 3,600,000 ms over 60 points gives
		// 60,000 ms.
		if (interval != null && interval != 0) {
			millisInterval = (Long.parseLong(p.getEndDate())
					- Long.parseLong(p.getStartDate())) / p.getDataPoints();
		}
		else {
			// Without a point count the bucket size follows the span: over a day gives daily, over
			// an hour hourly, any positive span per minute.
			if (elapsedTime > DAY_IN_MILLIS)
				millisInterval = DAY_IN_MILLIS;
			else if (elapsedTime > HOUR_IN_MILLIS)
				millisInterval = HOUR_IN_MILLIS;
			else if (elapsedTime > 0)
				millisInterval = MINUTE_IN_MILLIS;
		}
		// A zero or negative span, or more points than milliseconds, would give 0; 1 ms keeps the
		// interval positive.
		if (millisInterval == 0)
			millisInterval = 1;
		
		return millisInterval;
	}

	public static String convertOffsetToZone(Integer offset) {
	    if(offset == null || offset == 0)
	        return null;
	    
		final String TIMEZONE_FORMAT = "%02d:%02d";

		// Offset is in minutes, e.g. 330 becomes "05:30"; offsets of 24 hours or more are
		// rejected.
		int absOffset = Math.abs(offset);
		int hours = absOffset / 60;
		int minutes = absOffset % 60;

		if (hours >= 24) {
			throw new IllegalArgumentException("time_zone offset is out of range.");
		}
		//Format to XX:XX
		String timeZoneString = String.format(TIMEZONE_FORMAT, hours, minutes);
		//A positive offset maps to a negative zone, so negate it
		if( offset > 0 )
		    timeZoneString = '-' + timeZoneString;

		return timeZoneString;
	}

	public static Long dateToTimestamp(String date) {		
		if(date == null)
			return null;

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// First check if the string is date format, else return long
		try {
			// Tries the same format timestampToDate produces, then falls back to epoch
			// milliseconds; returns null if neither parses.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss:SSS");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // You can get a list of IDs with TimeZone.getAvailableIDs()
			Date d = sdf.parse(date);
			cal.setTime(d);
			return cal.getTimeInMillis();

		} catch (ParseException e) {
			try {
				cal.setTimeInMillis(Long.parseLong(date));
				return cal.getTimeInMillis();
			} catch (NumberFormatException ne) {
			}
		}
		return null;
	}

	public static long getIntervalFromString( String interval ) {
		try {
			return Long.parseLong(interval);
		} catch( NumberFormatException e ) {
			// Non-numeric input is read as a period, e.g. "1m30s" gives 90,000 ms; a plain number
			// is taken as milliseconds already.
			return formatter.parsePeriod( interval ).toStandardSeconds().getSeconds() * 1000L;
		}
	}
}
