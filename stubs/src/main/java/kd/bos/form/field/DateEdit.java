/* Stand-in for the host platform: a date field. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
