/*
 * Stand-in for the host platform: calls a service of an app of the suite. A service of this app
 * ("rim") is the project's class registered under the service name in the "dispatch" section of
 * registry.json on the classpath; a service of another app is the stand-in's replacement class
 * stubs.app.<app>.<service>. The named public method that takes the given arguments is called on the
 * one instance that the helper keeps of the class, so a service keeps its state across calls.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * The service class comes from the lazily read dispatch section of registry.json for this app, or
 * from the stubs.app package for another app. The helper then picks the first public method that
 * getMethods lists whose name and argument count match and whose parameter types accept each
 * argument: a null fits only a non-primitive parameter, and int, long, boolean and double take
 * their wrappers. It invokes that method on a per-class instance kept with putIfAbsent, so
 * concurrent first calls end up sharing one. Runtime exceptions and errors from the service pass
 * through unwrapped, and checked ones become a KDException.
 */
public final class DispatchServiceHelper {

    private static final String THIS_APP = "rim";
    private static volatile JSONObject dispatch;
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        Class<?> serviceClass = serviceClass(appId, serviceName);
        Method method = findMethod(serviceClass, methodName, args);
        if (method == null) {
            throw new KDException(new ErrorCode("###", "Service " + cloudId + "/" + appId + "/" + serviceName
                    + " has no method " + methodName + " for " + args.length + " argument(s)"));
        }
        try {
            Object service = INSTANCES.get(serviceClass);
            if (service == null) {
                service = serviceClass.getDeclaredConstructor().newInstance();
                Object kept = INSTANCES.putIfAbsent(serviceClass, service);
                service = kept == null ? service : kept;
            }
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("###", String.valueOf(cause.getMessage())));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("###", "Service " + serviceName + " cannot be called: " + e));
        }
    }

    private static Class<?> serviceClass(String appId, String serviceName) {
        String className;
        if (THIS_APP.equals(appId)) {
            className = registry().getString(serviceName);
            if (className == null) {
                throw new KDException(new ErrorCode("###", "No service " + serviceName + " in the dispatch registry"));
            }
        } else {
            className = "stubs.app." + appId + "." + serviceName;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("###", "No service " + appId + "/" + serviceName + " (" + className + ")"));
        }
    }

    private static JSONObject registry() {
        if (dispatch == null) {
            try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("registry.json")) {
                if (in == null) {
                    throw new KDException(new ErrorCode("###", "registry.json is not on the classpath"));
                }
                JSONObject section = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("dispatch");
                dispatch = section == null ? new JSONObject() : section;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dispatch;
    }

    private static Method findMethod(Class<?> serviceClass, String methodName, Object[] args) {
        for (Method method : serviceClass.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return type;
    }
}
