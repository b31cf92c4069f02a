// Stand-in for the host platform's IClientViewProxy: calls sent to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
