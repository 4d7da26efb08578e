/*
 * Stand-in for the host platform: array helpers.
 */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(int[] array, int item) {
        if (array == null) {
            return false;
        }
        for (int element : array) {
            if (element == item) {
                return true;
            }
        }
        return false;
    }
}
