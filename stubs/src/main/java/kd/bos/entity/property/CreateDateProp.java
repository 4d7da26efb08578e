/*
 * Stand-in for the host platform: a creation-time field; the host fills it with the time a row is
 * first saved when the row holds no value for it.
 */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
