package socrates.quotes.dubapps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates found in feeds: RFC-822 (RSS) and ISO-8601 (Atom).
 */
public final class DateParser {

    /**
     * RFC-822 without the optional day name; the zone is a name ("GMT", "EST") or an offset ("+0000").
     */
    private static final String[] RFC822_PATTERNS = {"d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss", "d MMM yyyy HH:mm"};

    /**
     * ISO-8601: date, optional time with optional seconds and fraction, optional zone.
     */
    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(?::(\\d{2}))?(?:[.,](\\d+))?\\s*(Z|[+-]\\d{2}:?\\d{2})?)?");

    private static final Pattern DAY_NAME = Pattern.compile("^[A-Za-z]+,?\\s+");

    private DateParser() {
    }

    /**
     * Parses an RFC-822 or ISO-8601 date.
     *
     * @param dateString the text to parse
     * @return the date, or null if the text is not a date in either form
     */
    public static Date parse(final String dateString) {
        if (dateString == null) {
            return null;
        }

        final String text = dateString.trim();
        final Matcher iso = ISO8601.matcher(text);

        if (iso.matches()) {
            return parseIso8601(iso);
        }

        final String rfc822 = DAY_NAME.matcher(text).replaceFirst("");

        for (final String pattern : RFC822_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(rfc822);
            } catch (final ParseException e) {
                // Try the next form
            }
        }

        return null;
    }

    private static Date parseIso8601(final Matcher iso) {
        if (iso.group(2) == null) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso.group(1));
            } catch (final ParseException e) {
                return null;
            }
        }

        final String seconds = (iso.group(3) != null) ? iso.group(3) : "00";
        final String millis = ((iso.group(4) != null) ? iso.group(4) + "00" : "000").substring(0, 3);
        final String zone = iso.group(5);
        final StringBuilder text = new StringBuilder()
                .append(iso.group(1)).append('T').append(iso.group(2)).append(':').append(seconds)
                .append('.').append(millis);
        final SimpleDateFormat format;

        if (zone == null) {
            // No zone: local time
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            text.append(zone.equals("Z") ? "+0000" : zone.replace(":", ""));
        }

        try {
            return format.parse(text.toString());
        } catch (final ParseException e) {
            return null;
        }
    }

    /**
     * Returns the current time as an RFC-822 date in GMT, which {@link #parse(String)} reads back.
     *
     * @return the current date string
     */
    public static String getCurrentDateString() {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
