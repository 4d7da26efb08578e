/* Stand-in for the host platform: a date range field; it keeps the dates a user may choose between. */
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        record("setMinDate", minDate);
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        record("setMaxDate", maxDate);
    }
}
