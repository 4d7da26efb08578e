package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * Removes duplicates from lists.
 */
public class DistinctUtl {

    private DistinctUtl() {
    }

    /**
     * Keeps the first object of each combination of values of the given keys, in order.
     */
    public static List<JSONObject> getUniqueJsonObjects(List<JSONObject> list, String... keys) {
        List<JSONObject> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        // The key is the list of the values as text, compared element by element. A null object
        // gives all nulls and so matches an object that lacks every key. With no keys every list
        // is empty, so only the first object is kept.
        Set<List<String>> seen = new HashSet<>();
        for (JSONObject json : list) {
            List<String> values = new ArrayList<>(keys.length);
            for (String key : keys) {
                // getString turns non-text values into text, so 1 and "1" count as the same value.
                values.add(json == null ? null : json.getString(key));
            }
            if (seen.add(values)) {
                result.add(json);
            }
        }
        return result;
    }
}
