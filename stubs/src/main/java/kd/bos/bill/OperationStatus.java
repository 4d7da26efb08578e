/* Stand-in for the host platform: the status a form or bill is opened in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
