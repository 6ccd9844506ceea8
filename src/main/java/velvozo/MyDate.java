package velvozo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A sale date read from a report: month/day/year (two- or four-digit year) or year-month-day.
 * It prints as yyyy-MM-dd, or as an empty text while it is not set.
 */
public class MyDate {
    private static final Pattern MONTH_DAY_YEAR = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{2,4})");
    private static final Pattern YEAR_MONTH_DAY = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    /** Null while the date is not set. */
    private Calendar cal;

    public MyDate() {
    }

    public MyDate(String date) {
        if (date != null)
            setCal(date);
    }

    /** Reads a report's date text. Text in neither form leaves the date not set. */
    public void setCal(String date) {
        cal = null;
        String text = date.trim();
        Matcher m = MONTH_DAY_YEAR.matcher(text);
        if (m.lookingAt()) {
            int year = Integer.parseInt(m.group(3));
            set(year < 100 ? year + 2000 : year, m.group(1), m.group(2));
        } else if ((m = YEAR_MONTH_DAY.matcher(text)).lookingAt()) {
            set(Integer.parseInt(m.group(1)), m.group(2), m.group(3));
        }
    }

    private void set(int year, String month, String day) {
        cal = new GregorianCalendar(year, Integer.parseInt(month) - 1, Integer.parseInt(day));
    }

    public String toString() {
        return cal == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    /** Orders dates, earlier smaller; 0 while the date is not set. */
    public long valueOf() {
        return cal == null ? 0 : cal.getTimeInMillis();
    }
}
