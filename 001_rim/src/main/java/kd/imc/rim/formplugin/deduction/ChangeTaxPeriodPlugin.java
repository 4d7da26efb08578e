/*
 * Drives a dialog for changing the tax period. It is opened with taxNo, dkType and taxPeriod
 * custom parameters and proposes the month before the given period. After a successful "change"
 * operation it returns the chosen period and a keep-selection status to the parent view, then
 * closes.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 修改所属期。
 *
 */
public class ChangeTaxPeriodPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //设置参数。
        this.getModel().setValue("tax_no", customParams.get("taxNo"));
        String dkType = (String)customParams.get("dkType");
        //收票通道为5时不展示是否保持勾选状态
        if ("5".equals(dkType)) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"keep_select"});
        }
        // taxPeriod must be a yyyyMM string; the proposed period is one month earlier, computed
        // with DateUtils.addMonth.
        String taxPeriod = (String)customParams.get("taxPeriod");
        Date date = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        Date changeTaxPeriod = DateUtils.addMonth(date, -1);
        this.getModel().setValue("taxperiod", changeTaxPeriod);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null) {
            if (operationResult.isSuccess()) {
                String operateKey = afterDoOperationEventArgs.getOperateKey();
                if ("change".equals(operateKey)) {
                    Boolean keepSelect = (Boolean)this.getModel().getValue("keep_select");
                    Date taxperiod = (Date)this.getModel().getValue("taxperiod");
                    Map<String,Object> map = new HashMap(2);
                    // Only an explicit FALSE gives status "2"; true or an unset null value gives
                    // "1".
                    String status = Boolean.FALSE.equals(keepSelect) ? "2" : "1";
                    // The period goes back to the parent as a yyyyMM string, the same format the
                    // dialog received.
                    map.put("taxPeriod", DateUtils.format(taxperiod, "yyyyMM"));
                    map.put("status", status);
                    this.getView().returnDataToParent(map);
                    this.getView().close();
                }
            }
        }
    }
}
