/* Stand-in for the host platform: an open bill: it shows the stored row its show parameter names (else a new one) and keeps the bill's status. */
package kd.bos.mvc.bill;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView implements IBillView {

    private BillOperationStatus billStatus;
    private boolean loaded;

    public BillView(BillShowParameter showParameter, List<IFormPlugin> plugins, Map<String, String> controlTypes) {
        super(showParameter, plugins, controlTypes);
        OperationStatus status = showParameter.getStatus();
        this.billStatus = status == OperationStatus.VIEW ? BillOperationStatus.VIEW
                : status == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW;
    }

    @Override
    protected DynamicObject createDataEntity() {
        Object pkId = ((BillShowParameter) getFormShowParameter()).getPkId();
        if (pkId != null) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pkId, getEntityId());
            if (row != null) {
                loaded = true;
                return row;
            }
        }
        return super.createDataEntity();
    }

    @Override
    protected boolean isNewData() {
        return !loaded;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
        record("setBillStatus", null, status);
    }
}
