package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits data into batches of a fixed size.
 */
public class BatchDataUtil {

    private BatchDataUtil() {
    }

    /**
     * Consecutive batches of at most batchSize elements, in order.
     */
    public static <T> List<List<T>> splitBatches(int batchSize, List<T> data) {
        // Null data is treated as an empty list. ListUtils takes the data first and the size
        // second.
        return ListUtils.splitList(data == null ? new ArrayList<>() : data, batchSize);
    }
}
