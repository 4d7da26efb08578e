/* Stand-in for the host platform: the channel from a form to its client; each control method call is recorded on the form. */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("method", methodName);
        call.put("args", args == null ? null : Arrays.asList(args));
        // Recorded only; the platform sends it to the client.
        view.record("invokeControlMethod", key, call);
    }
}
