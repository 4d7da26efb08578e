/*
 * Pins with JUnit 5 what DateUtils and DeductionUtils must give: dates read from several
 * notations, month and three-month bounds, day counts and overdue checks, date ranges cut into
 * pieces, merged and searched for gaps, a yyyyMM tax period checked against the current month, and
 * the deductible tax of train and air tickets. Every fixture date comes from text through d, which
 * calls getStandardDate. Results are compared as text through f or the one-argument format, so a
 * kept or dropped time part shows in the assertion. The tests share no state and may run in any
 * order, and only the tax-period test reads the clock.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.imc.rim.common.message.exception.MsgException;

/** The date, range and tax-period rules that the download, deduction and recorded jobs rest on. */
class DateAndTaxPeriodRulesTest {

    /**
     * A date that does not exist comes back as null here, not as an exception, as the 2023-02-29
     * case asserts.
     */
    private static Date d(String text) {
        return DateUtils.getStandardDate(text);
    }

    /**
     * Second precision, so assertions also see whether a time was kept or set to midnight.
     */
    private static String f(Date date) {
        return DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * One range in the shape the range helpers take: a map with the keys startDate and endDate,
     * where the gap assertions below show both ends count as covered days.
     */
    private static Map<String, Date> range(String start, String end) {
        Map<String, Date> map = new HashMap<>();
        map.put("startDate", d(start));
        map.put("endDate", d(end));
        return map;
    }

    @Test
    void datesParseInTheUsualNotationsAndMonthBoundsAreExact() {
        // Every notation, the Chinese year-month-day one included, must give the same midnight;
        // the text is the assertion message, so a failure names the notation.
        for (String text : new String[]{"2024-02-29", "2024/02/29", "2024.02.29", "20240229", "2024年02月29日"}) {
            assertEquals("2024-02-29 00:00:00", f(d(text)), text);
        }
        assertEquals("2024-02-29 13:14:15", f(d("20240229131415")));
        // 2023 has no February 29, so the result must be null and must not roll over to March 1.
        assertNull(d("2023-02-29"));
        // stringToDate, unlike getStandardDate, throws for a day-first dotted text; the
        // one-argument format on the next line drops the time.
        assertThrows(IllegalArgumentException.class, () -> DateUtils.stringToDate("29.02.2024"));
        assertEquals("2024-02-29", DateUtils.format(DateUtils.stringToDate("2024-02-29 13:14:15")));
        assertEquals("2024-02-01 00:00:00", f(DateUtils.getFirstDateOfMonth(d("2024-02-29 13:14:15"))));
        // The last date of the month ends at 23:59:59, and because 2024 is a leap year it is the
        // 29th.
        assertEquals("2024-02-29 23:59:59", f(DateUtils.getLastDateOfMonth(d("2024-02-10"))));
        // The three-month window of 2024-02-10 starts on the first day two months back, which
        // crosses into 2023.
        assertEquals("2023-12-01 00:00:00", f(DateUtils.getFirstDateOfThreeMonth(d("2024-02-10"))));
        // The later date goes first. The clock time between the two is 28 days and about an hour,
        // so the expected 29 is the difference of the calendar dates, not a count of whole 24-hour
        // spans.
        assertEquals(29L, DateUtils.daysBetween(d("2024-03-01 00:00:01"), d("2024-02-01 23:00:00")));
        // One day across a month end is overdue while 28 days inside one month is not, so overdue
        // is not a plain count of days.
        assertTrue(DateUtils.isOverdue(d("2024-01-31"), d("2024-02-01")));
        assertFalse(DateUtils.isOverdue(d("2024-02-01"), d("2024-02-29")));
        assertTrue(DateUtils.matchyyyyMM("202412"));
        assertFalse(DateUtils.matchyyyyMM("202413"));
    }

    @Test
    void rangesAreCutMergedAndTheirGapsFound() {
        // From 2024-01-01 08:00 to 2024-01-10 the expected pieces are Jan 1-4, 5-8 and 9-10. Each
        // is keyed by its start at midnight, since the 08:00 must be dropped or the get calls
        // below would miss. The last piece is cut at the end date, and no day falls in two pieces.
        Map<Date, Date> cut = DateUtils.cutTimeRange(d("2024-01-01 08:00:00"), d("2024-01-10"), 3);
        assertEquals(3, cut.size());
        assertEquals("2024-01-04", DateUtils.format(cut.get(d("2024-01-01"))));
        assertEquals("2024-01-08", DateUtils.format(cut.get(d("2024-01-05"))));
        assertEquals("2024-01-10", DateUtils.format(cut.get(d("2024-01-09"))));

        List<Map<String, Date>> ranges = new ArrayList<>();
        ranges.add(range("2024-03-10", "2024-03-12"));
        ranges.add(range("2024-03-01", "2024-03-05"));
        ranges.add(range("2024-03-06", "2024-03-07"));
        // The input is out of order. Mar 1-5 and Mar 6-7 touch day to day and merge into one range
        // ending Mar 7, which comes first. Mar 10-12 stays apart because Mar 8-9 is not covered.
        List<Map<String, Date>> merged = DateUtils.mergeDateRanges(ranges);
        assertEquals(2, merged.size());
        assertEquals("2024-03-07", DateUtils.format(merged.get(0).get("endDate")));

        // Gaps are the uncovered days up to the given end: Mar 8-9 between the ranges and Mar
        // 13-20 after the last one, with the end date itself included. Ranges that touch leave no
        // gap, and nothing before Mar 1 is reported.
        List<Map<String, Date>> missing = DateUtils.findMissingDateRanges(ranges, d("2024-03-20"));
        assertEquals(2, missing.size());
        assertEquals("2024-03-08", DateUtils.format(missing.get(0).get("startDate")));
        assertEquals("2024-03-09", DateUtils.format(missing.get(0).get("endDate")));
        assertEquals("2024-03-13", DateUtils.format(missing.get(1).get("startDate")));
        assertEquals("2024-03-20", DateUtils.format(missing.get(1).get("endDate")));
    }

    @Test
    void taxPeriodMustBeAPastOrCurrentMonthInYyyyMm() {
        // A valid period gives the first day of that month.
        assertEquals("2024-03-01", DateUtils.format(DeductionUtils.getParamTaxPeriod("202403")));
        // The current and next month are computed from the clock, so the test stays valid as time
        // passes.
        String current = DateUtils.format(new Date(), "yyyyMM");
        assertEquals(current, DateUtils.format(DeductionUtils.getParamTaxPeriod(current), "yyyyMM"));
        String next = DateUtils.format(DateUtils.addMonth(new Date(), 1), "yyyyMM");
        // An empty text, a dashed form, month 00 and a future month are all refused with the same
        // MsgException error code.
        for (String bad : new String[]{"", "2024-03", "202400", next}) {
            MsgException e = assertThrows(MsgException.class, () -> DeductionUtils.getParamTaxPeriod(bad), bad);
            assertEquals("2002", e.getErrorCode(), bad);
        }
    }

    @Test
    void transportTicketsDeductOnlyAfterTheCutoffAndOnTheMainland() {
        BigDecimal fare = new BigDecimal("109");
        // 9.00 matches 109 / 1.09 × 0.09. Each case below changes one input from this one and
        // expects null: a date before the cutoff, a Hong Kong station, "2" in place of "1" as the
        // last argument, or empty strings in place of "P" and null.
        assertEquals(new BigDecimal("9.00"), DeductionUtils.trainTaxAmountByInvoiceDate(d("2024-05-01"), fare, "P", null, "A", "B", "1"));
        assertNull(DeductionUtils.trainTaxAmountByInvoiceDate(d("2019-03-31 23:00:00"), fare, "P", null, "A", "B", "1"));
        assertNull(DeductionUtils.trainTaxAmountByInvoiceDate(d("2024-05-01"), fare, "P", null, "香港西九龙", "B", "1"));
        assertNull(DeductionUtils.trainTaxAmountByInvoiceDate(d("2024-05-01"), fare, "P", null, "A", "B", "2"));
        assertNull(DeductionUtils.trainTaxAmountByInvoiceDate(d("2024-05-01"), fare, "", "", "A", "B", "1"));
        // air: fare + fuel form the base; a total below the parts makes (total - other taxes) the base
        assertEquals(new BigDecimal("90.00"), DeductionUtils.airTaxAmountByInvoiceDate(d("2024-05-01"), new BigDecimal("1000"),
                new BigDecimal("90"), "P", null, new BigDecimal("1140"), new BigDecimal("50"), "PEK", "SHA"));
        // Both air amounts match fare plus fuel divided by 1.09 and multiplied by 0.09: 1000 + 90
        // gives 90.00, and 900 + 50 gives 78.44.
        assertEquals(new BigDecimal("78.44"), DeductionUtils.airTaxAmountByInvoiceDate(d("2024-05-01"), new BigDecimal("900"),
                new BigDecimal("50"), "P", null, new BigDecimal("950"), new BigDecimal("50"), "PEK", "SHA"));
        // A trip from Macau gives a zero amount, where the train rule gives null; compareTo lets a
        // zero of any scale pass.
        assertEquals(0, BigDecimal.ZERO.compareTo(DeductionUtils.airTaxAmountByInvoiceDate(d("2024-05-01"), new BigDecimal("900"),
                new BigDecimal("50"), "P", null, new BigDecimal("950"), new BigDecimal("50"), "澳门", "SHA")));
    }
}
