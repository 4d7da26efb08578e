/*
 * Stand-in for the host platform: the launcher's part that lets a step name a value an earlier step
 * of the same request gave (a task or batch number the code made up), as a caller of the host would
 * pass it on.
 */
package kd.bos.launcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.Feature;

final class StepRefs {

    /** "${<step index>.<path>}", e.g. "${2.result.data.taskNo}". */
    private static final Pattern REF = Pattern.compile("\\$\\{(\\d+)\\.([^}]+)}");

    private StepRefs() {
    }

    /** The step with each reference in its texts replaced by the value at the path in that step's output. */
    static JSONObject resolve(JSONObject step, JSONArray results) {
        String text = step.toJSONString();
        Matcher matcher = REF.matcher(text);
        if (!matcher.find()) {
            return step;
        }
        StringBuilder out = new StringBuilder();
        do {
            Object value = JSONPath.eval(results.get(Integer.parseInt(matcher.group(1))), "$." + matcher.group(2));
            String quoted = JSON.toJSONString(String.valueOf(value));
            matcher.appendReplacement(out, Matcher.quoteReplacement(quoted.substring(1, quoted.length() - 1)));
        } while (matcher.find());
        matcher.appendTail(out);
        return JSON.parseObject(out.toString(), Feature.OrderedField);
    }
}
