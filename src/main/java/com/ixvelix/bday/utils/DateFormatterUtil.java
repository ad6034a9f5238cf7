package com.ixvelix.bday.utils;

import com.ixvelix.bday.interfaces.IDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds localized day-month or day-month-year strings from IDate values and parses loosely
 * formatted date strings; patterns are keyed by Locale.getLanguage() and fall back to "en".
 */
public class DateFormatterUtil {
	private static Map<String, String> map = new HashMap<>();
	/**
	 * Patterns used when the year is known; map holds the yearless day-month forms for the same
	 * language keys.
	 */
	private static Map<String, String> completeMap = new HashMap<>();

	/**
	 * Shared static calendar that parseFromPattern writes and parseDate reads, so the two calls
	 * must run back to back without another parse in between.
	 */
	private static Calendar _calendar = Calendar.getInstance();

	static {
		map.put("af", "MMMM d");      // Afrikaans
		map.put("am", "MMMM d");      // Amharic
		map.put("ar", "d MMMM"); // Arabic
		map.put("be", "MMMM d");      // Belarusian
		map.put("bg", "d MMMM");      // Bulgarian
		map.put("bn", "d MMMM");      // Bengali
		map.put("ca", "d MMMM");      // Catalan
		map.put("cs", "d. M.");       // Czech
		map.put("da", "d. MMMM");     // Danish
		map.put("de", "d. MMMM");     // German
		map.put("el", "d MMMM");      // Greek
		map.put("en", "MMM d");      // English
		map.put("es", "d 'de' MMMM"); // Spanish
		map.put("et", "d. MMMM");     // Estonian
		map.put("fa", "d LLLL");      // Persian
		map.put("fi", "d. MMMM");     // Finnish
		map.put("fil", "MMMM d");     // Filipino
		map.put("fr", "d MMMM");      // French
		// Keyed "iw" and "in" rather than "he" and "id" because Locale.getLanguage() has long
		// reported those legacy codes.
		map.put("iw", "d \u05D1MMMM");      // Hebrew
		map.put("hi", "d MMMM");      // Hindi
		map.put("hr", "d. MMMM");     // Croatian
		map.put("hu", "MMMM d.");     // Hungarian
		map.put("in", "d MMMM");      // Indonesian
		map.put("is", "d. MMMM");     // Icelandic
		map.put("it", "d MMMM");      // Italian
		map.put("ja", "M月d日");       // Japanese
		map.put("ko", "MMMM d일");  // Korean
		map.put("lt", "MMMM d");      // Lithuanian
		map.put("lv", "d. MMMM");     // Latvian
		map.put("mr", "d MMMM");      // Marathi
		map.put("ms", "d MMMM");      // Malay
		map.put("nb", "d. MMMM");     // Norwegian Bokmål
		map.put("nl", "d MMMM");      // Dutch
		map.put("pl", "d MMMM");     // Polish
		map.put("pt", "d 'de' MMMM"); // Portuguese
		map.put("rm", "d. MMMM");     // Romansh
		map.put("ro", "d MMMM");      // Romanian
		map.put("ru", "d MMMM");      // Russian
		map.put("sk", "d. MMMM");     // Slovak
		map.put("sl", "d. MMMM");     // Slovenian
		map.put("sr", "d. MMMM");     // Serbian
		map.put("sv", "d:'e' MMMM");  // Swedish
		map.put("sw", "d MMMM");      // Swahili
		map.put("ta", "d MMMM");      // Tamil
		map.put("th", "d MMMM");      // Thai
		map.put("tl", "MMMM d");      // Tagalog
		map.put("tr", "dd MMMM");     // Turkish
		map.put("uk", "d MMMM");      // Ukrainian
		map.put("vi", "d MMMM");      // Vietnamese
		map.put("zh", "M月d日");       // Chinese
		map.put("zu", "MMMM d");      // Zulu
		completeMap.put("af", "d MMM yyyy");      // Afrikaans
		completeMap.put("am", "d MMM yyyy");      // Amharic
		completeMap.put("ar", "d MMM\u060C yyyy"); // Arabic
		completeMap.put("be", "d MMM yyyy");      // Belarusian
		completeMap.put("bg", "dd MMM yyyy");      // Bulgarian
		completeMap.put("bn", "d MMM, yyyy");      // Bengali
		completeMap.put("ca", "d MMM yyyy");      // Catalan
		completeMap.put("cs", "d. M. yyyy");       // Czech
		completeMap.put("da", "d. MMM yyyy");     // Danish
		completeMap.put("de", "d. MMM yyyy");     // German
		completeMap.put("el", "d MMM yyyy");      // Greek
		completeMap.put("en", "MMM d, yyyy");      // English
		completeMap.put("es", "d MMM yyyy"); // Spanish
		completeMap.put("et", "d. MMM yyyy");     // Estonian
		completeMap.put("fa", "d MMM yyyy");      // Persian
		completeMap.put("fi", "d. MMM yyyy");     // Finnish
		completeMap.put("fil", "MMM d, yyyy");     // Filipino
		completeMap.put("fr", "d MMM yyyy");      // French
		completeMap.put("iw", "d \u05D1MMM yyyy");      // Hebrew
		completeMap.put("hi", "d MMM, yyyy");      // Hindi
		completeMap.put("hr", "d. MMM yyyy.");     // Croatian
		completeMap.put("hu", "yyyy. MMM d.");     // Hungarian
		completeMap.put("in", "d MMM yyyy");      // Indonesian
		completeMap.put("is", "d MMM, yyyy");     // Icelandic
		completeMap.put("it", "d MMM yyyy");      // Italian
		completeMap.put("ja", "yyyy\u5E74M\u6708d\u65E5");       // Japanese
		completeMap.put("ko", "yyyy\uB144 MMM d\uc77C");  // Korean
		completeMap.put("lt", "yyyy MMM d");      // Lithuanian
		completeMap.put("lv", "yyyy. 'g'. d. MMM");     // Latvian
		completeMap.put("mr", "d MMM yyyy");      // Marathi
		completeMap.put("ms", "d MMM yyyy");      // Malay
		completeMap.put("nb", "d. MMM yyyy");     // Norwegian Bokmål
		completeMap.put("nl", "d MMM yyyy");      // Dutch
		completeMap.put("pl", "d MMM yyyy");      // Polish
		completeMap.put("pt", "d 'de' MMM 'de' yyyy"); // Portuguese
		completeMap.put("rm", "yyyy MMM d");      // Romansh
		completeMap.put("ro", "d MMM yyyy");      // Romanian
		completeMap.put("ru", "d MMMM yyyy '\u0433'.");      // Russian
		completeMap.put("sk", "d.M.yyyy");     // Slovak
		completeMap.put("sl", "d. MMM yyyy");     // Slovenian
		completeMap.put("sr", "d. MMM yyyy.");     // Serbian
		completeMap.put("sv", "d MMM yyyy");  // Swedish
		completeMap.put("sw", "d MMM yyyy");      // Swahili
		completeMap.put("ta", "d MMM, yyyy");      // Tamil
		completeMap.put("th", "d MMM yyyy");      // Thai
		completeMap.put("tl", "MMM d, yyyy");      // Tagalog
		completeMap.put("tr", "d MMM yyyy");     // Turkish
		completeMap.put("uk", "d MMMM yyyy \u0440.");      // Ukrainian
		completeMap.put("vi", "d MMM, yyyy");      // Vietnamese
		completeMap.put("zh", "yyyy\u5E74M\u6708d\u65E5");       // Chinese
		completeMap.put("zu", "MMM d, yyyy");      // Zulu
	}

	private DateFormatterUtil() {

	}

	/**
	 * Formats with the device default locale.
	 */
	public static String formatDate(IDate value) {
		return formatDate(value, Locale.getDefault());
	}

	/**
	 * Years of 1900 or below are treated as unknown, so only day and month are shown.
	 */
	@SuppressWarnings("deprecation")
	public static String formatDate(IDate item, Locale locale) {
		Date date = new Date();
		date.setYear(item.getYear() - 1900);
		// Sets the day to 3 before changing the month so that a current day of 31 cannot roll the
		// month forward, e.g. setting February on the 31st would otherwise give March 3.
		date.setDate(3);
		date.setMonth(item.getMonth() - 1);
		date.setDate(item.getDay());

		SimpleDateFormat format = null;
		// A year of exactly 1900 counts as unknown too.
		if(item.getYear() > 1900) {
			String pattern = completeMap.get(locale.getLanguage());
			if(pattern == null) {
				pattern = completeMap.get("en");
			}
			format = new SimpleDateFormat(pattern, locale);
		} else {
			String pattern = map.get(locale.getLanguage());
			if(pattern == null) {
				pattern = map.get("en");
			}
			format = new SimpleDateFormat(pattern, locale);
		}
		return format.format(date);
	}

	/**
	 * Uses the full pattern when includeYear is true; otherwise uses the yearless day-month pattern
	 * with the month shortened, e.g. "MMMM d" becomes "MMM d".
	 */
	@SuppressWarnings("deprecation")
	public static String formatDate(IDate item, boolean includeYear) {
		Locale locale = Locale.getDefault();

		Date date = new Date();
		date.setYear(item.getYear() - 1900);
		// Sets the day to 3 before changing the month so that a current day of 31 cannot roll the
		// month forward before setDate fixes the day.
		date.setDate(3);
		date.setMonth(item.getMonth() - 1);
		date.setDate(item.getDay());
		Map<String, String> patterns = includeYear ? completeMap : map;
		String pattern = patterns.get(locale.getLanguage());
		if(pattern == null) {
			pattern = patterns.get("en");
		}
		if(!includeYear) {
			pattern = pattern.replace("MMMM", "MMM");
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		return format.format(date);
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12".
	 */
	private static String getStringDate(int a) {
		return (a < 10 ? "0" : "") + a;
	}

	/**
	 * Returns "yyyy-MM-dd" with "0000" for an unknown year; throws ParseException if no pattern
	 * parses.
	 */
	public static String parseDate(String date, Locale locale) throws ParseException {
		// The last entry is null for languages missing from completeMap; creating a
		// SimpleDateFormat with it throws and is caught like any failed attempt.
		String[] formatTypes  = new String[]{"dd-MM-yyyy", "dd.MM.yyyy", "yyyyMMdd", completeMap.get(locale.getLanguage())};
		if(date.contains("-")) {
			// Turns a yearless "--MM-dd" into "0000-MM-dd" so the dash patterns can match it.
			date = date.replace("--", "0000-");
		}
		int i;
		for(i = 0; i < formatTypes.length; i++) {
			try {
				parseFromPattern(date, formatTypes[i]);
				break;
			} catch (Exception e) {
				// try the next pattern
			}
		}
		if (i == formatTypes.length) {
			throw new ParseException("Unparseable date: " + date, 0);
		}
		// Year 1 is the marker parseFromPattern sets when no four-digit year was found.
		int year = _calendar.get(Calendar.YEAR);
		return (year == 1 ? "0000" : year) + "-" + getStringDate(_calendar.get(Calendar.MONTH) + 1) + "-" + getStringDate(_calendar.get(Calendar.DAY_OF_MONTH));
	}


	/**
	 * Tries the pattern, then its character-reversed form, then the reversed form without "y"; a
	 * year under 100 means the text had no real year and is stored as year 1.
	 */
	private static void parseFromPattern(String text, String pattern) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		try {
			_calendar.setTime(formatter.parse(text));
			if(_calendar.get(Calendar.YEAR) < 100) {
				// Reversing "dd-MM-yyyy" gives "yyyy-MM-dd", so one pattern covers both orders.
				String reversedPattern = new StringBuilder(pattern).reverse().toString();
				formatter = new SimpleDateFormat(reversedPattern);
				_calendar.setTime(formatter.parse(text));
				if(_calendar.get(Calendar.YEAR) < 100) {
					_calendar.set(Calendar.YEAR, 1);
				}
			}
		} catch (Exception e1) {
			try {
				pattern = new StringBuilder(pattern).reverse().toString();
				formatter = new SimpleDateFormat(pattern);
				_calendar.setTime(formatter.parse(text));
			} catch (Exception e3) {
				// With all "y" removed the parser defaults the year to 1970.
				pattern = pattern.replace("y", "");
				formatter = new SimpleDateFormat(pattern);
				_calendar.setTime(formatter.parse(text));
			}
		}
	}
}
