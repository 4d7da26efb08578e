/*
 * Stand-in for the host platform: a date field (a date-time field kept to the day).
 */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
