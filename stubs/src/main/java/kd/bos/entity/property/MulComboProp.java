/*
 * Stand-in for the host platform: a multi-select drop-down field; its value holds the chosen item
 * values joined by commas.
 */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
