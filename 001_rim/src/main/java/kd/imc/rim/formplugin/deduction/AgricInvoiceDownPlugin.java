/*
 * Collects a tax number and filter values from the form and requests a download of pending
 * agricultural-product invoices for one organisation. When new data is created, the org field is
 * set to the current request's org and the invoice date range is set to run from the first day of
 * this month to today, with the picker limited to the last 365 days. After the down_invoice
 * operation succeeds, applyDown resolves the org and its tax number and checks that the number may
 * download. It then packs the filter fields into a JSON request for InvoiceHeaderDownService and
 * shows the outcome as a notification.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class AgricInvoiceDownPlugin extends LicenseFormPlugin {
    private static final String BTN_DOWN = "down_invoice";
    private static final String DOWN_ORG = "org";
    private static final String PARAM_INVOICE_START_DATE = "invoice_date_start";
    private static final String PARAM_INVOICE_END_DATE = "invoice_date_end";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes to the toolbarap toolbar; the download itself is started from
        // afterDoOperation once the bound operation has finished.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the org to the request's org; getCurrentOrgId falls back to that same org if
        // the user later clears the field.
        getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId());
        initCondition();
    }

    /**
     * 初始化发票下载查询条件
     */
    private void initCondition() {
        Date nowDate = new Date();
        // The picker accepts dates from 365 days before today up to today, so no future or older
        // start date can be chosen.
        Date dataMin = DateUtils.addDay(nowDate, -365);
        DateRangeEdit dateRangeEdit = (DateRangeEdit) this.getControl("invoice_date");
        dateRangeEdit.setMinDate(dataMin);
        dateRangeEdit.setMaxDate(nowDate);
        this.getModel().setValue(PARAM_INVOICE_START_DATE, DateUtils.getFirstDateOfMonth(nowDate));
        this.getModel().setValue(PARAM_INVOICE_END_DATE, nowDate);
        getModel().setValue("org", RequestContext.get().getOrgId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Skips operations that returned no result or failed, so a rejected or cancelled
        // down_invoice never triggers a download.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (BTN_DOWN.equals(operateKey)) {
            applyDown();
        }
    }

    /**
     * 下载发票
     */
    private void applyDown() {
        Long orgId = getCurrentOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        String dkType = DeductionConstant.getDkType(taxNo);
        // Only a deduction type of exactly "4" may go on; any other value, including null, shows
        // an error naming the tax number and stops.
        if(!"4".equals(dkType)){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当期组织税号[%1$s]不支持下载待处理农产品", "AgricInvoiceDownPlugin_0", "imc-rim-formplugin"), taxNo));
            return;
        }
        // Small-scale taxpayers are stopped with a tip before any request is built.
        if(TenantUtils.isSmallScaleTaxpayer(taxNo)){
            this.getView().showTipNotification(ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getName(), 2000);
            return;
        }
        JSONObject param = new JSONObject();
        Date startDate = (Date) getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date) getModel().getValue(PARAM_INVOICE_END_DATE);
        String agriceType = (String) this.getModel().getValue("purchase_ticket");
        String invoiceStatus = (String) this.getModel().getValue("invoice_status");
        String processingStatus = (String) this.getModel().getValue("agric_handle_status");
        param.put("taxNo",taxNo);
        param.put("farmProductType",agriceType);
        param.put("invoiceStatus",invoiceStatus);
        param.put("processingStatus",processingStatus);
        param.put("startDate",DateUtils.format(startDate));
        param.put("endDate",DateUtils.format(endDate));
        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        // Success is judged by ResultContant.isSuccess; on failure, the response's description
        // field is shown in the error text.
        JSONObject result = invoiceHeaderDownService.downAgricInvoice(taxNo,orgId,param);
        if(ResultContant.isSuccess(result)){
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看", "AgricInvoiceDownPlugin_1", "imc-rim-formplugin"));
        }else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败：%1$s", "AgricInvoiceDownPlugin_2", "imc-rim-formplugin"), result.getString("description")));
        }

    }

    /**
     * Returns the id of the org picked on the form, or the request's org when the field is empty.
     */
    private Long getCurrentOrgId(){
        DynamicObject org = (DynamicObject) getModel().getValue(DOWN_ORG);
        Long orgId = RequestContext.get().getOrgId();
        if(org!=null){
            orgId = org.getLong("id");
        }
        return orgId;
    }
}
