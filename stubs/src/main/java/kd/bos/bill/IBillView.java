/* Stand-in for the host platform: an open bill form. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    BillOperationStatus getBillStatus();

    void setBillStatus(BillOperationStatus status);
}
