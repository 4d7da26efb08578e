/*
 * Stand-in for the host platform: the launcher's part that starts the replacements of outside
 * servers (stubs.server) that a request names on a free port of this machine, points the setting
 * that the code reads at each of them, makes the calls the request lists on them and on the tax
 * authority's books, and stops them when the request is done.
 */
package kd.bos.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import stubs.server.TaxAuthority;

final class RequestServers {

    /**
     * Per server, the setting that names its address: config type, config key (a row of
     * invsm_param_configuration) and the path after the address; no type: a system property.
     */
    private static final Map<String, String[]> SETTINGS = Map.of(
            "InvoiceCloudServer", new String[]{"dim_imc_config_fpy", "url", ""},
            "RecognitionServer", new String[]{"rim_recog_check", "rposturl", "/recognition"},
            "BwServer", new String[]{"rim_bw", "url", ""},
            "AisinoServer", new String[]{"rim_deduction", "aisino_url", ""},
            "LqServer", new String[]{null, "lq.server.url", ""});

    private final List<Object> started = new ArrayList<>();

    private final Map<String, String> properties = new HashMap<>();

    private RequestServers() {
    }

    /**
     * Starts the request's "servers" ({"<name>": [{"<method>": [args]}, ...]}), adds the settings
     * rows that point at them to the request's "store", then makes the "books" calls
     * ([{"<method>": [args]}, ...]) on the tax authority.
     */
    static RequestServers start(JSONObject request) {
        RequestServers servers = new RequestServers();
        try {
            servers.startAll(request);
        } catch (ReflectiveOperationException | RuntimeException e) {
            servers.stop();
            throw new IllegalArgumentException("servers/books: " + (e instanceof InvocationTargetException ? e.getCause() : e), e);
        }
        return servers;
    }

    private void startAll(JSONObject request) throws ReflectiveOperationException {
        JSONObject named = request.getJSONObject("servers");
        for (String name : named == null ? List.<String>of() : named.keySet()) {
            String[] setting = SETTINGS.get(name);
            if (setting == null) {
                throw new IllegalArgumentException("no server " + name + ", one of " + SETTINGS.keySet());
            }
            Object server = Class.forName("stubs.server." + name).getMethod("start", int.class).invoke(null, 0);
            started.add(server);
            String url = "http://127.0.0.1:" + server.getClass().getMethod("getPort").invoke(server) + setting[2];
            if (setting[0] == null) {
                properties.putIfAbsent(setting[1], System.getProperty(setting[1]));
                System.setProperty(setting[1], url);
            } else {
                if (request.getJSONObject("store") == null) {
                    request.put("store", new JSONObject(true));
                }
                JSONObject store = request.getJSONObject("store");
                if (store.getJSONArray("invsm_param_configuration") == null) {
                    store.put("invsm_param_configuration", new JSONArray());
                }
                store.getJSONArray("invsm_param_configuration").add(0, new JSONObject(true).fluentPut("config_type", setting[0])
                        .fluentPut("config_key", setting[1]).fluentPut("config_value", url));
            }
            call(server, named.getJSONArray(name));
        }
        call(TaxAuthority.get(), request.getJSONArray("books"));
    }

    /** Each {"<method>": [args]} called on the target, the args converted to the method's parameter types. */
    private static void call(Object target, JSONArray calls) throws ReflectiveOperationException {
        for (int i = 0; calls != null && i < calls.size(); i++) {
            for (Map.Entry<String, Object> call : calls.getJSONObject(i).entrySet()) {
                JSONArray args = (JSONArray) call.getValue();
                Method method = Arrays.stream(target.getClass().getMethods())
                        .filter(m -> m.getName().equals(call.getKey()) && m.getParameterCount() == args.size()).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(target.getClass().getSimpleName() + " has no method "
                                + call.getKey() + " for " + args.size() + " argument(s)"));
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int j = 0; j < types.length; j++) {
                    values[j] = TypeUtils.cast(args.get(j), types[j], ParserConfig.getGlobalInstance());
                }
                method.invoke(target, values);
            }
        }
    }

    /** Stops the servers and gives the system properties back their values from before. */
    void stop() {
        for (Object server : started) {
            try {
                server.getClass().getMethod("stop").invoke(server);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        properties.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }
}
