/*
 * Stand-in for the host platform: the options handed to an operation (the stand-in's operations
 * take none).
 */
package kd.bos.dataentity;

public class OperateOption {

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }
}
