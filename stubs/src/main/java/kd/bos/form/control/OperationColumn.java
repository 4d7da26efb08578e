/* Stand-in for the host platform: an operation (links) column of an entry grid; it holds no data field. */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
