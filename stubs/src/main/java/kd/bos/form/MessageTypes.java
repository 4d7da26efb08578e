/* Stand-in for the host platform: the kind of a message box. */
package kd.bos.form;

public enum MessageTypes {
    Default
}
