package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Date helpers of the project: formatting and parsing, adding units, the bounds of days, weeks,
 * months and years, and the date ranges used by the download and deduction services.
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern YYYYMM = Pattern.compile("^\\d{4}(0[1-9]|1[0-2])$");

    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";

    /**
     * Patterns tried in turn by getStandardDate, the longest first.
     */
    private static final String[] STANDARD_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
        "yyyyMMddHHmmss", "yyyy年MM月dd日", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd"};

    private DateUtils() {
    }

    /**
     * Formats as "yyyy-MM-dd"; a null date gives null.
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter is made on each call, since SimpleDateFormat cannot be shared between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses "yyyy-MM-dd"; a longer text such as "yyyy-MM-dd HH:mm:ss" gives its day. Empty text
     * gives null; malformed text throws IllegalArgumentException.
     */
    public static Date stringToDate(String dateStr) {
        return stringToDate(dateStr, YYYY_MM_DD);
    }

    /**
     * Parses the text with the pattern; empty text gives null. Malformed text throws
     * IllegalArgumentException: callers catch it to try another pattern or to report the value.
     */
    public static Date stringToDate(String dateStr, String pattern) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing makes month 13 or day 32 throw instead of rolling into the next
            // month.
            format.setLenient(false);
            // Only a leading match is needed, which is why text with a time still gives its day.
            return format.parse(dateStr.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期[" + dateStr + "]格式错误,正确格式为:" + pattern, e);
        }
    }

    /**
     * Parses a date in any of the usual notations (with "-", "/", "." or none, with or without
     * time, or "yyyy年MM月dd日").
     */
    public static Date getStandardDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String value = dateStr.trim();
        for (String pattern : STANDARD_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // next pattern
            }
        }
        // When no pattern matches, the answer is null, whereas stringToDate throws.
        return null;
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        // Calendar uses the default time zone, so day bounds follow the server's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addSecond(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        // A day past the end of the target month is clamped: day 31 plus one month in a 30-day
        // month gives day 30.
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * The day of the date at 00:00:00.000.
     */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /**
     * The day of the date at 23:59:59.
     */
    public static Date getDayEnd(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Milliseconds stay 0 from trunc, so the end is 23:59:59.000.
        return calendar.getTime();
    }

    /**
     * True when the time part of the date is 00:00:00.000, i.e. the date carries no time.
     */
    public static boolean isTimeZero(Date date) {
        return date != null && date.getTime() == trunc(date).getTime();
    }

    /**
     * Compares the two dates; a null date counts as earlier than any date.
     */
    public static int compare(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls are equal; one null comes first.
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        return date1.compareTo(date2);
    }

    /**
     * Whole days from the day of {@code start} to the day of {@code end} (end first): positive when
     * end is later.
     */
    public static long daysBetween(Date end, Date start) {
        long millis = trunc(end).getTime() - trunc(start).getTime();
        // A day across a daylight-saving change lasts 23 or 25 hours, so the quotient is rounded,
        // not cut.
        return Math.round(millis / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * The first day of the month of the date, 00:00:00.
     */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The last day of the month of the date, 23:59:59.
     */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        return getDayEnd(getLastDateOfMonthZero(date));
    }

    /**
     * The last day of the month of the date, 00:00:00.
     */
    public static Date getLastDateOfMonthZero(Date date) {
        if (date == null) {
            return null;
        }
        // Going to the next month's first and back one day gives the last day whatever the month's
        // length.
        return addDay(addMonth(getFirstDateOfMonth(date), 1), -1);
    }

    /**
     * The last day of the current month, 23:59:59.
     */
    public static Date getLastDayOfMonth() {
        return getLastDateOfMonth(new Date());
    }

    /**
     * The first day of the previous month, 00:00:00.
     */
    public static Date getPrevMonthFirstDate() {
        // Stepping back from the first of the month avoids clamping of days 29 to 31.
        return getFirstDateOfMonth(addMonth(getFirstDateOfMonth(new Date()), -1));
    }

    /**
     * The first day of the three months that end with the month of the date.
     */
    public static Date getFirstDateOfThreeMonth(Date date) {
        // The month of the date counts as one of the three: for a June date this gives 1 April.
        return getFirstDateOfMonth(addMonth(getFirstDateOfMonth(date), -2));
    }

    /**
     * The first day of the six months that end with the month of the date.
     */
    public static Date getFirstDateOfHalfYear(Date date) {
        return getFirstDateOfMonth(addMonth(getFirstDateOfMonth(date), -5));
    }

    /**
     * The first day of the twelve months that end with the month of the date.
     */
    public static Date getFirstDateOfOneYear(Date date) {
        return getFirstDateOfMonth(addMonth(getFirstDateOfMonth(date), -11));
    }

    /**
     * 1 January of the year of the date, 00:00:00.
     */
    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /**
     * Monday of the current week, 00:00:00.
     */
    public static Date getFirstDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(new Date()));
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Sunday closes the week, so it goes back six days
        int back = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
        calendar.add(Calendar.DAY_OF_MONTH, -back);
        return calendar.getTime();
    }

    /**
     * Sunday of the current week, 23:59:59.
     */
    public static Date getLastDayOfWeek() {
        return getDayEnd(addDay(getFirstDayOfWeek(), 6));
    }

    /**
     * True when both dates lie in the same month of the same year.
     */
    public static boolean isMonth(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Comparing yyyyMM text checks year and month together.
        return format(date1, "yyyyMM").equals(format(date2, "yyyyMM"));
    }

    /**
     * True when the month of {@code date} lies before the month of {@code compareDate}.
     */
    public static boolean isOverdue(Date date, Date compareDate) {
        if (date == null || compareDate == null) {
            return false;
        }
        return getFirstDateOfMonth(date).before(getFirstDateOfMonth(compareDate));
    }

    /**
     * True for a period written as yyyyMM with a month 01 to 12.
     */
    public static boolean matchyyyyMM(String value) {
        return value != null && YYYYMM.matcher(value).matches();
    }

    /**
     * Splits the days from start to end into {@code num} consecutive ranges of equal length (the
     * last may be shorter), keyed by each range's first day, in order. Each range ends the day
     * before the next one starts; the last ends on the day of {@code end}.
     */
    public static Map<Date, Date> cutTimeRange(Date start, Date end, int num) {
        Map<Date, Date> result = new LinkedHashMap<>();
        Date startDay = trunc(start);
        Date endDay = trunc(end);
        if (startDay == null || endDay == null) {
            return result;
        }
        // With one range asked for, or start not before end, the single range is start to end as
        // given, even when end is earlier.
        if (num <= 1 || !startDay.before(endDay)) {
            result.put(startDay, endDay);
            return result;
        }
        // Days count both ends; step rounds up. 10 days in 3 gives steps of 4: ranges of 4, 4 and
        // 2 days. 5 days in 4 gives only 3 ranges (2, 2, 1).
        long days = daysBetween(endDay, startDay) + 1;
        int step = (int) ((days + num - 1) / num);
        Date rangeStart = startDay;
        while (!rangeStart.after(endDay)) {
            // Each range covers step days, its first day included.
            Date rangeEnd = addDay(rangeStart, step - 1);
            if (rangeEnd.after(endDay)) {
                rangeEnd = endDay;
            }
            result.put(rangeStart, rangeEnd);
            rangeStart = addDay(rangeEnd, 1);
        }
        return result;
    }

    /**
     * Adds to {@code dateList} one range per month (keys "begin" and "end") from the month of
     * {@code begin} to the current month: the first range starts on the day of begin, the others
     * on the first of their month; each ends on the last day of its month, the current month
     * today.
     */
    public static void getMonthGroup(Date begin, List<Map<String, Date>> dateList) {
        if (begin == null || dateList == null) {
            return;
        }
        Date today = trunc(new Date());
        Date rangeStart = trunc(begin);
        // A begin after today gives no range.
        while (!rangeStart.after(today)) {
            Date rangeEnd = getLastDateOfMonthZero(rangeStart);
            if (rangeEnd.after(today)) {
                rangeEnd = today;
            }
            Map<String, Date> map = new HashMap<>(2);
            map.put("begin", rangeStart);
            map.put("end", rangeEnd);
            dateList.add(map);
            // The next range starts on the first of the next month whatever day this one started
            // on.
            rangeStart = getFirstDateOfMonth(addMonth(rangeStart, 1));
        }
    }

    /**
     * The days of the month of {@code endDate}, from its first day up to {@code endDate}, that no
     * given range (keys "startDate" and "endDate") covers, as ranges of the same form in order.
     */
    public static List<Map<String, Date>> findMissingDateRanges(List<Map<String, Date>> dateRanges, Date endDate) {
        List<Map<String, Date>> missing = new ArrayList<>();
        if (endDate == null) {
            return missing;
        }
        Date lastDay = trunc(endDate);
        // Only the month of endDate is checked, from its first day.
        Date cursor = getFirstDateOfMonth(lastDay);
        List<Map<String, Date>> sorted = new ArrayList<>();
        if (dateRanges != null) {
            // Ranges missing either bound are left out.
            for (Map<String, Date> range : dateRanges) {
                if (range != null && range.get(START_DATE) != null && range.get(END_DATE) != null) {
                    sorted.add(range);
                }
            }
        }
        // Sorting by start day lets one pass find every gap.
        sorted.sort(Comparator.comparing(range -> trunc(range.get(START_DATE))));
        for (Map<String, Date> range : sorted) {
            Date rangeStart = trunc(range.get(START_DATE));
            Date rangeEnd = trunc(range.get(END_DATE));
            // Once the cursor passes the last day, the whole month is covered.
            if (cursor.after(lastDay)) {
                break;
            }
            if (rangeStart.after(cursor)) {
                Date gapEnd = addDay(rangeStart, -1);
                // A gap is cut at the last day when the next range starts after it.
                missing.add(createRange(cursor, gapEnd.after(lastDay) ? lastDay : gapEnd));
            }
            Date next = addDay(rangeEnd, 1);
            // The cursor only moves forward, so a range inside an earlier one reopens no days.
            if (next.after(cursor)) {
                cursor = next;
            }
        }
        if (!cursor.after(lastDay)) {
            missing.add(createRange(cursor, lastDay));
        }
        return missing;
    }

    /**
     * Joins ranges (keys "startDate" and "endDate") that overlap or follow each other without a
     * day between them; the result is in order of start.
     */
    public static List<Map<String, Date>> mergeDateRanges(List<Map<String, Date>> dateRanges) {
        List<Map<String, Date>> merged = new ArrayList<>();
        if (dateRanges == null || dateRanges.isEmpty()) {
            return merged;
        }
        List<Map<String, Date>> sorted = new ArrayList<>(dateRanges);
        // Ranges are sorted by their full start times; joining below compares whole days.
        sorted.sort(Comparator.comparing(range -> range.get(START_DATE)));
        Map<String, Date> current = null;
        for (Map<String, Date> range : sorted) {
            if (current == null) {
                // The range is copied, so widening its end below leaves the caller's maps
                // unchanged.
                current = createRange(range.get(START_DATE), range.get(END_DATE));
                continue;
            }
            Date currentEnd = current.get(END_DATE);
            // Ranges ending on day 5 and starting on day 6 join. One starting on day 7 stays
            // apart, leaving day 6 as a gap.
            if (!trunc(range.get(START_DATE)).after(addDay(trunc(currentEnd), 1))) {
                if (range.get(END_DATE).after(currentEnd)) {
                    current.put(END_DATE, range.get(END_DATE));
                }
            } else {
                merged.add(current);
                current = createRange(range.get(START_DATE), range.get(END_DATE));
            }
        }
        // The list is not empty, so current is set here.
        merged.add(current);
        return merged;
    }

    private static Map<String, Date> createRange(Date start, Date end) {
        Map<String, Date> map = new HashMap<>(2);
        map.put(START_DATE, start);
        map.put(END_DATE, end);
        return map;
    }
}
