package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * List helpers: splitting into pages, grouping by month, copying parts of JSON arrays.
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * Splits the list into consecutive pages of at most size elements, in order; an empty or null
     * list gives no page, a size below 1 one page holding everything.
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return result;
        }
        if (size < 1) {
            // The page is a copy, so changing the returned lists never changes the argument.
            result.add(new ArrayList<>(list));
            return result;
        }
        // E.g. 5 elements with size 2 give [0,1], [2,3], [4].
        for (int from = 0; from < list.size(); from += size) {
            // subList is a view of the source. Copying it keeps each page valid when the source
            // changes later.
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }

    /**
     * Groups the objects by the month (yyyyMM) of their date field, months in order of first
     * appearance; objects without a date share the key "".
     */
    public static Map<String, List<JSONObject>> splitListToMonth(List<JSONObject> list, String dateField) {
        Map<String, List<JSONObject>> result = new LinkedHashMap<>();
        if (list == null) {
            return result;
        }
        for (JSONObject json : list) {
            Date date = json.getDate(dateField);
            String month = date == null ? "" : DateUtils.format(date, "yyyyMM");
            result.computeIfAbsent(month, k -> new ArrayList<>()).add(json);
        }
        return result;
    }

    /**
     * The elements of the array from index from (inclusive) to to (exclusive), both clamped to the
     * array.
     */
    public static JSONArray subJSONArray(JSONArray array, int from, int to) {
        JSONArray result = new JSONArray();
        if (array == null) {
            return result;
        }
        // A from at or past the end, or a to at or before from, gives an empty array. E.g. on 5
        // elements, from -2 to 10 gives all 5.
        int end = Math.min(to, array.size());
        for (int i = Math.max(from, 0); i < end; i++) {
            result.add(array.get(i));
        }
        return result;
    }

    /**
     * The elements of the array converted to the class; a null array gives an empty list.
     */
    public static <T> List<T> parseList(JSONArray array, Class<T> clazz) {
        if (array == null) {
            return new ArrayList<>();
        }
        return array.toJavaList(clazz);
    }
}
