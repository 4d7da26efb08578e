/*
 * Stand-in for the host platform: array helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(Object[] array, Object item) {
        if (array == null) {
            return false;
        }
        for (Object element : array) {
            if (Objects.equals(element, item)) {
                return true;
            }
        }
        return false;
    }
}
