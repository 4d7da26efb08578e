/* Stand-in for the host platform: the channel from a form to its client (control method calls). */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
