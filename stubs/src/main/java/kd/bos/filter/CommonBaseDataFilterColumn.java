/* Stand-in for the host platform: a quick filter column on a reference (base data) field. */
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
}
