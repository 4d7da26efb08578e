/*
 * Sets the deduction flag on a batch of invoices whose ids and invoice type the parent passes in
 * the "param" custom parameter. On submit, the main rim_invoice records and their type-specific
 * detail records are loaded and matched by serial_no. Each main record is checked with
 * checkCanModify. Eligible invoices and their details get the new flag plus derived tax-amount,
 * authentication and transport fields, and one rim_expense_df_log row is written for each. The
 * parent then receives either the rejected invoice numbers or "success", and the form closes. The
 * deduction_type field is shown, and affects saved values, only for the ORDINARY_ELECTRON and
 * ELECTRIC_ORDINARY types.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.compress.utils.Lists;

public class ModifyDeductionFlagPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("submit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // deduction_type starts hidden and is shown only for the two electronic ordinary invoice
        // types.
        getView().setVisible(Boolean.FALSE, "deduction_type");
        Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
        if (parentCustomParams != null) {
            // Expects "param" to be a JSONObject holding invoiceType, and ids on submit.
            JSONObject param = (JSONObject) parentCustomParams.get("param");
            Long invoiceType = param.getLong("invoiceType");
            getModel().setValue("invoice_type", invoiceType);
            if(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                getView().setVisible(Boolean.TRUE, "deduction_type");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("submit".equals(control.getKey())) {
            List<String> cannotModifyList = Lists.newArrayList();
            Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
            if (parentCustomParams != null) {
                JSONObject param = (JSONObject) parentCustomParams.get("param");
                JSONArray primaryKeyValues = param.getJSONArray("ids");
                Long invoiceType = param.getLong("invoiceType");
                DynamicObject[] mainObject = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                DynamicObject[] detailObject = null;
                // Detail records are keyed by serial_no, so a main record finds its detail through
                // its own serial_no.
                Map<String, DynamicObject> detailMap = new HashMap<>(mainObject.length);
                // The detail query runs only when at least one main record was found; otherwise
                // the map stays empty.
                if(mainObject.length > 0) {
                    List<String> serialNos = Arrays.stream(mainObject).map(m -> m.getString("serial_no")).collect(Collectors.toList());
                    detailObject = BusinessDataServiceHelper.load(InputInvoiceTypeEnum.getEntity(invoiceType), MetadataUtil.getFields(InputInvoiceTypeEnum.getEntity(invoiceType)), new QFilter[]{new QFilter("serial_no", "in", serialNos)});
                    for(DynamicObject obj : detailObject) {
                        detailMap.put(obj.getString("serial_no"), obj);
                    }
                }
                // 修改抵扣勾选
                String deductionFlag = (String) getModel().getValue("deduction_flag");
                String deductionType = (String) getModel().getValue("deduction_type");
                // Rejected invoices are added to cannotModifyList inside modifyDeductionFlag, and
                // that list decides what the parent receives below.
                modifyDeductionFlag(invoiceType, deductionFlag, deductionType, mainObject, detailMap, cannotModifyList);
                //列表中直接提示
                if(cannotModifyList.size() > 0) {
                    // The parent gets either a list of invoice code/number strings or the plain
                    // string "success".
                    getView().returnDataToParent(cannotModifyList);
                } else {
                    getView().returnDataToParent("success");
                }

                getView().close();
            }
        }
    }

    private void modifyDeductionFlag(Long invoiceType, String deductionFlag, String deductionType, DynamicObject[] mainObject, Map<String, DynamicObject> detailMap, List<String> cannotModifyList) {
        List<DynamicObject> detailObjectList = new ArrayList<>(mainObject.length);
        //发票修改抵扣标志日志记录
        List<DynamicObject> modifyLogList = new ArrayList<>(mainObject.length);
        for (DynamicObject main : mainObject) {
            //fpy抵扣标志做备份
            String fpyDeductionFlag = main.getString("deduction_flag");
            boolean canModify = checkCanModify(main);
            if(!canModify) {
                // Rejected invoices are reported as code_number when a code exists, for example
                // "3100_0001", otherwise as the number alone.
                String invoiceCodeNo = StringUtils.isNotEmpty(main.getString("invoice_code")) ? main.getString("invoice_code") + "_" + main.getString("invoice_no") : main.getString("invoice_no");
                cannotModifyList.add(invoiceCodeNo);
            } else {
                DynamicObject detail = detailMap.get(main.getString("serial_no"));
                // The ext info entry is set only when the flag actually changes; the flag itself
                // is written in either case.
                if (!deductionFlag.equals(main.getString("deduction_flag"))) {
                    InvoiceSaveService.setExtInfo(main, InvoiceSaveConstant.EXT_MODIFY_DEDUCTION_FLAG, deductionFlag);
                }
                main.set("deduction_flag", deductionFlag);
                detail.set("deduction_flag", deductionFlag);
                // For canDeduction types, flag "1" copies total_tax_amount into
                // effective_tax_amount and sets authenticate_flag to "0". Any other flag leaves
                // those fields as they were.
                if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                    if ("1".equals(deductionFlag)) {
                        main.set("effective_tax_amount", main.getBigDecimal("total_tax_amount"));
                        main.set("authenticate_flag", "0");
                        detail.set("effective_tax_amount", main.getBigDecimal("total_tax_amount"));
                        detail.set("authenticate_flag", "0");
                    }
                } else if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                    if ("1".equals(deductionFlag)) {
                        // For transport-deduction types, flag "1" stores the recalculated amount
                        // unless it is null, in which case the old amount stays. Any other flag
                        // zeroes the amount.
                        BigDecimal effectiveTaxAmount = DeductionUtils.recalculateEffectiveTaxAmount(main, detail);
                        if (effectiveTaxAmount != null) {
                            main.set("effective_tax_amount", effectiveTaxAmount);
                            detail.set("effective_tax_amount", effectiveTaxAmount);
                        }
                    } else {
                        main.set("effective_tax_amount", BigDecimal.ZERO);
                        detail.set("effective_tax_amount", BigDecimal.ZERO);
                    }
                    if(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                        // deduction_type "1" sets authenticate_flag to "0" and clears
                        // transport_deduction. Any other value does the reverse, setting
                        // transport_deduction to "0" and clearing authenticate_flag.
                        if("1".equals(deductionType)) {
                            main.set("authenticate_flag", "0");
                            detail.set("authenticate_flag", "0");
                            main.set("transport_deduction", "");
                            detail.set("transport_deduction", "");
                        } else {
                            main.set("transport_deduction", "0");
                            detail.set("transport_deduction", "0");
                            main.set("authenticate_flag", "");
                            detail.set("authenticate_flag", "");
                        }
                    } else {
                        // Other transport-deduction types always get transport_deduction "0".
                        main.set("transport_deduction", "0");
                        detail.set("transport_deduction", "0");
                    }
                }
                detailObjectList.add(detail);
                //发票抵扣标志修改记录
                DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("rim_expense_df_log");
                logObj.set("expense_id", RequestContext.get().getCurrUserId());
                logObj.set("expense_num", RequestContext.get().getUserName());//当前用户的名称
                logObj.set("create_time", new Date());
                logObj.set("fpy_deduction_flag", fpyDeductionFlag);
                logObj.set("expense_deduction_flag", deductionFlag);
                logObj.set("fail_reason", "");
                logObj.set("serial_no", main.getString("serial_no"));
                modifyLogList.add(logObj);
            }
        }
        // Every loaded main record is saved, including rejected ones, which were not changed in
        // this loop.
        SaveServiceHelper.update(mainObject);
        if(detailObjectList.size() > 0) {
            SaveServiceHelper.update(detailObjectList.toArray(new DynamicObject[]{}));
        }
        //发票抵扣标志修改日志记录
        if(modifyLogList.size() > 0) {
            SaveServiceHelper.save(modifyLogList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Allows the change only when invoice_status is empty, "0" or "7", and either
     * authenticate_flag and transport_deduction are both empty or at least one of them is "0". For
     * example, authenticate_flag "1", transport_deduction "0" and status "0" gives true; the same
     * record with status "3" gives false.
     */
    private boolean checkCanModify(DynamicObject main) {
        String authenticateFlag = main.getString("authenticate_flag");
        String transportDeduction = main.getString("transport_deduction");
        String invoiceStatus = main.getString("invoice_status");
        if(StringUtils.isEmpty(authenticateFlag) && StringUtils.isEmpty(transportDeduction) && (StringUtils.isEmpty(invoiceStatus) || "0".equals(invoiceStatus) || "7".equals(invoiceStatus))) {
            return true;
        }
        return ("0".equals(authenticateFlag) || "0".equals(transportDeduction)) && (StringUtils.isEmpty(invoiceStatus) || "0".equals(invoiceStatus) || "7".equals(invoiceStatus));
    }
}
