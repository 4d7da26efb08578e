/*
 * Submits a batch of invoices for pre-selection in a chosen tax period, as a form opened by a
 * parent that passes a "param" JSON object holding "querytype" and "invoiceIds". The
 * not-deductible reason field is shown only for the "undeduction" query type. On submit, the
 * invoices are loaded, and any invoice whose invoice month is later than the tax period month is
 * set aside as a failure. The others become deduction JSON rows for the "undeduction", "deduction"
 * and "drawback" types, or serial numbers for any other type. Both lists go to
 * ReadyDeductSelectSerive under one batch number, and the resulting message is returned to the
 * parent.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;

public class DeductionReadySelectPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("submit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The reason field is hidden by default and shown below only when the query type is
        // "undeduction".
        this.getView().setVisible(Boolean.FALSE, "not_deductible_type");
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        if (parentCustomParams != null) {
            JSONObject param = (JSONObject) parentCustomParams.get("param");
            if (param != null) {
                String queryType = param.getString("querytype");
                if ("undeduction".equals(queryType)) {
                    this.getView().setVisible(Boolean.TRUE, "not_deductible_type");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("submit".equals(control.getKey())) {
            Object taxPeriod = this.getModel().getValue("tax_period");
            if (taxPeriod == null) {
                this.getView().showTipNotification(ResManager.loadKDString("税控所属期不能为空", "HistoryDeductStatisticsPlugin_36", "imc-rim-formplugin"));
                return;
            }
            Date taxPeriodDate = (Date) taxPeriod;
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            if (parentCustomParams != null) {
                JSONObject param = (JSONObject) parentCustomParams.get("param");
                // Unlike afterCreateNewData, this assumes "param" is present once the custom
                // parameters exist.
                String queryType = param.getString("querytype");

                JSONArray primaryKeyValues = param.getJSONArray("invoiceIds");
                DynamicObject[] mainObject = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                List<String> failList = Lists.newArrayList();
                if (mainObject.length > 0) {
                    ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
                    // One batch number is shared by both service calls below, which keeps the
                    // select and transport submissions in the same batch.
                    String batchNo = UUID.getBatchNo("READY");
                    JSONArray taxDeductInvoiceArray = new JSONArray();
                    List<String> transportDeductSerialNos = Lists.newArrayList();
                    for (DynamicObject main : mainObject) {
                        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
                        Date invoiceDate = main.getDate("invoice_date");
                        if (invoiceDate != null) {
                            // Both dates are reduced to fixed-width "yyyy-MM" text, so string
                            // comparison follows calendar order. An invoice from a month after the
                            // period month gives a positive result and fails. An invoice without
                            // an invoice_date skips this check.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                            String invoiceDateStr = sdf.format(invoiceDate);
                            String taxPeriodDateStr = sdf.format(taxPeriodDate);
                            int result = invoiceDateStr.compareTo(taxPeriodDateStr);
                            if (result > 0) {
                                String invoiceCode = main.getString("invoice_code");
                                String invoiceNo = main.getString("invoice_no");
                                String invoiceInfo;
                                // The failure label is the number alone when there is no invoice
                                // code, otherwise it is "code-number".
                                if (StringUtils.isEmpty(invoiceCode)) {
                                    invoiceInfo = invoiceNo;
                                } else {
                                    invoiceInfo = invoiceCode + "-" + invoiceNo;
                                }
                                failList.add(invoiceInfo);
                                continue;
                            }
                        }
                        if ("undeduction".equals(queryType) || "deduction".equals(queryType) || "drawback".equals(queryType)) {
                            String notDeductibleType = (String) this.getModel().getValue("not_deductible_type");
                            // The missing-reason check runs only when it reaches an invoice that
                            // passed the date check. It aborts the whole submit before any service
                            // call, and the form stays open. If every invoice fails the date
                            // check, the reason is never checked.
                            if (StringUtils.isEmpty(notDeductibleType) && "undeduction".equals(queryType)) {
                                this.getView().showTipNotification(ResManager.loadKDString("不抵扣勾选须填写不抵扣原因", "SelectInvoiceExcelService_64", "imc-rim-formplugin"));
                                return;
                            }
                            taxDeductInvoiceArray.add(addTaxDeductInvoiceArray(main, invoiceType, taxPeriodDate, queryType, notDeductibleType));
                        } else {
                            transportDeductSerialNos.add(main.getString("serial_no"));
                        }
                    }
                    // Both calls are made even when one of the lists is empty.
                    selectSerive.readyDeductSelect(taxDeductInvoiceArray, "4", taxPeriodDate, batchNo);
                    selectSerive.readyDeductTransport(transportDeductSerialNos, "2", taxPeriodDate, batchNo);
                    // If nothing failed, a success message is returned. If every loaded invoice
                    // failed, a failure message is returned. Otherwise a partial-success message
                    // is returned, with the failed labels formatted from the list's toString, such
                    // as "[123-456, 789]".
                    if (failList.isEmpty()) {
                        this.getView().returnDataToParent(ResManager.loadKDString("提交预勾选成功", "ReadyDudectSelectPlugin_15", "imc-rim-formplugin"));
                    } else if (failList.size() == mainObject.length) {
                        this.getView().returnDataToParent(String.format(ResManager.loadKDString("提交预勾选失败：%s 开票日期不得小于税款所属期", "ReadyDudectSelectPlugin_38", "imc-rim-formplugin"), failList));
                    } else {
                        this.getView().returnDataToParent(String.format(ResManager.loadKDString("提交预勾选成功,部分发票数据提交失败：%s 开票日期不得小于税款所属期","ReadyDudectSelectPlugin_37", "imc-rim-formplugin"), failList));
                    }
                    this.getView().close();
                    return;
                }
            }
            // Reached when there are no custom parameters or no invoice was loaded. It returns a
            // failure message but does not close the form.
            this.getView().returnDataToParent(ResManager.loadKDString("操作失败", "ReadyDudectSelectConfirmPlugin_48", "imc-rim-formplugin"));
        }
    }

    /**
     * Builds one deduction row. deduction_purpose is "1" by default, "2" for "undeduction" (which
     * also adds the reason) and "3" for "drawback". The tax period is sent as "yyyyMM" text, and
     * authenticate_flag is always "4".
     */
    private JSONObject addTaxDeductInvoiceArray(DynamicObject main, Long invoiceType, Date taxPeriodDate, String queryType, String notDeductibleType) {
        JSONObject example = new JSONObject();
        example.put("serial_no",main.getString("serial_no"));
        example.put("invoice_type",invoiceType);
        String deductionPurpose = "1";
        if ("undeduction".equals(queryType)) {
            deductionPurpose = "2";
            example.put("not_deductible_type",notDeductibleType);
        } else if ("drawback".equals(queryType)) {
            deductionPurpose = "3";
        }
        example.put("deduction_purpose",deductionPurpose);
        // invoice_code is left out for the HGJKS and ELECTRIC_SPECIAL invoice types, matched by
        // comparing their codes with the invoice type value.
        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            example.put("invoice_code",main.getString("invoice_code"));
        }
        example.put("invoice_no",main.getString("invoice_no"));
        example.put("effective_tax_amount",main.get("effective_tax_amount"));
        example.put("tax_period", DateUtils.format(taxPeriodDate,"yyyyMM"));
        example.put("authenticate_flag","4");
        return example;
    }
}
