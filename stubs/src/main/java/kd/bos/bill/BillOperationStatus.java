/* Stand-in for the host platform: the status of an open bill (set by its view). */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
