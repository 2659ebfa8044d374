/*
 * Two constants share one validate(), whose final range check depends on the constant it is called
 * on. The static helper parses the flight date and compares it with an expiry month and year.
 */
package de.briredex.ife.bc.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Checks the expiry month and year typed in the credit card form.
 */
public enum CCValidator {
	MONTH, YEAR;

	/** Format of FE.flightDate(), e.g. "24.12.2015 13:05:00.000 +0100". */
	private static final String FLIGHT_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss.SSS Z";

	/**
	 * The month (1 to 12) or the two-digit year (0 to 99) in value, or -1 when value is not one.
	 */
	public int validate(String value) {
		// Only one or two characters can pass, so a four-digit year such as "2025" is rejected
		// before parsing.
		if (value == null || value.length() == 0 || value.length() > 2) {
			return -1;
		}
		int number;
		try {
			number = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
		if (this == MONTH) {
			return (number >= 1 && number <= 12) ? number : -1;
		}
		// A year needs exactly two characters, so "7" is rejected while "07" gives 7; "-1" parses
		// but fails the >= 0 test.
		return (value.length() == 2 && number >= 0) ? number : -1;
	}

	/**
	 * True when a card valid through month/year (year with two or four digits) has not expired
	 * on the flight date. Throws when flightDate cannot be read.
	 */
	public static boolean validateCCDateAgainstCurrentFlightDate(int month, int year, String flightDate) throws ParseException {
		Calendar flight = Calendar.getInstance();
		flight.setTime(new SimpleDateFormat(FLIGHT_DATE_FORMAT, Locale.US).parse(flightDate));
		// Two-digit years are read as 20xx: 25 becomes 2025, while 2025 stays as it is.
		int fullYear = year < 100 ? 2000 + year : year;
		int flightYear = flight.get(Calendar.YEAR);
		int flightMonth = flight.get(Calendar.MONTH) + 1;
		// A card stays valid through its expiry month: month 3, year 25 against a flight in month
		// 3 of 2025 gives equal years and 3 >= 3, so true; a flight in month 4 of that year gives
		// false. Calendar.MONTH is zero-based, which is why flightMonth adds 1.
		return fullYear > flightYear || (fullYear == flightYear && month >= flightMonth);
	}
}
