/*
 * Moves the invoices selected in a list to another organization. operate checks permission and
 * that rows are selected, then opens an organization picker whose close callback carries the
 * operation type. closedCallBack then sets the picked organization on the rim_invoice records and
 * on the matching records of each invoice type's own entity, which it finds by serial number. Both
 * sets of records are saved in one transaction, a log entry is written and the list is refreshed.
 * For "change_org" it also recomputes the deduction flag and effective tax amount and copies them
 * to the type-specific records through maps keyed by serial number.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ChangeOrgOperateService extends InvoiceOperateService{
    private static Log logger = LogFactory.getLog(ChangeOrgOperateService.class);

    /**
     * type decides what is changed: "change_org" sets org and adjusts deduction, and any other
     * value sets tax_org. Both methods cast plugin to AbstractListPlugin and its view to
     * IListView, so it must be a list plugin.
     */
    public ChangeOrgOperateService(String type, AbstractFormPlugin plugin){
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        //第一步:权限过滤，true：有权限。false：无权限
        if(checkPermission()){

            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection =((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)){
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            // closedCallBack reads only the first row returned by this picker.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org",false);
            lsp.setCustomParam("orgFuncId", "10");
            // The orgFuncId parameter becomes "40" instead of "10" only when the type is
            // "change_taxorg" and TenantUtils.useNewTaxOrg() is true.
            if("change_taxorg".equals(type) && TenantUtils.useNewTaxOrg()) {
                lsp.setCustomParam("orgFuncId", "40");
            }

            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView(),"rim_invoice","47150e89000000ac");
            // Without permission on all organizations, the picker is limited to the organizations
            // the permission lookup returned; with full permission no range is passed.
            if (!hasPermOrgResult.hasAllOrgPerm()){
                lsp.setCustomParam("range",hasPermOrgResult.getHasPermOrgs());
            }
            // The type is the callback's action id, so the same service handles the close event
            // for both operations.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            lsp.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(lsp);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        ListSelectedRowCollection orgList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // A null or empty return, such as a picker closed without a choice, skips the whole
        // update.
        if (!CollectionUtils.isEmpty(orgList)) {

            Long orgId = (Long) orgList.get(0).getPrimaryKeyValue();
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again because the list may have changed while the picker was
            // open.
            ListSelectedRowCollection selectCollection =((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)){
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin"), 2000);
                return;
            }

            String userId = RequestContext.get().getUserId();
            // These rim_invoice records are changed in the loop and saved last, inside the
            // transaction.
            DynamicObject[] objList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("rim_invoice"));

            //按方案类型匹配到单据
            Map<String, List<String>> typeSerialMap = new HashMap<>(8);
            //参数更新
            InputInvoiceDataService inputInvoiceDataService = new InputInvoiceDataService();
            // Both maps pass the final deduction values from rim_invoice to the type-specific
            // records, keyed by serial number; a repeated serial number keeps only the last
            // invoice's values.
            Map<String, String> serialDeduction = new HashMap<>(8);
            Map<String, String> serialDeductionAmount = new HashMap<>(8);

            for (DynamicObject obj : objList) {
                if("change_org".equals(type)) {
                    // createParam runs before the org change and again at the end of the loop
                    // body, so it sees the record in both states; saveParam runs only after both
                    // saves succeed.
                    inputInvoiceDataService.createParam(obj);
                    obj.set("org", orgId);
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                    //是否小规模纳税人
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType) || InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        String deductionFlag = obj.getString("deduction_flag");
                        //原抵扣信息保存
                        String extInfo = obj.getString("ext_info");
                        String buyerTaxNo = obj.getString("buyer_tax_no");
                        //新的组织购方税号
                        Pair<Boolean, String> targetTaxNoPair = DeductionConstant.getTargetTaxNo(buyerTaxNo, orgId);
                        boolean smallScaleTaxpayer = TenantUtils.isSmallScaleTaxpayer(targetTaxNoPair.getRight());
                        logger.info("是否小规模纳税人：{}", smallScaleTaxpayer);
                        // Before zeroing a deductible invoice, its flag and amount are stored in
                        // ext_info so that a later move to a normal taxpayer can restore them.
                        // Example: flag "1" and amount 130.00 are stored, and the record then gets
                        // "0" and 0.
                        if(smallScaleTaxpayer) {
                            if ("1".equals(deductionFlag)) {
                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG, "1");
                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT, obj.getString("effective_tax_amount"));
                            }
                            logger.info("小规模纳税人不可抵扣");
                            obj.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                            obj.set("effective_tax_amount", BigDecimal.ZERO);
                        } else {
                            //恢复原抵扣信息
                            try {
                                JSONObject extInfoObj = JSON.parseObject(extInfo);
                                String originalDeductionFlag = extInfoObj.getString(InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG);
                                // Values are restored only when ext_info holds an original flag of
                                // "1" and the current flag is "0"; the stored keys are then
                                // cleared in either case.
                                if ("1".equals(originalDeductionFlag) && "0".equals(deductionFlag)) {
                                    obj.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                                    obj.set("effective_tax_amount", BigDecimalUtil.transDecimal(extInfoObj.getString(InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT)));
                                }

                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_FLAG, null);
                                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT, null);

                            } catch (Exception e) {
                            }

                        }
                    }
                    // Recorded for every "change_org" invoice, but read back only for the
                    // deductible types.
                    serialDeduction.put(obj.getString("serial_no"), obj.getString("deduction_flag"));
                    serialDeductionAmount.put(obj.getString("serial_no"), obj.getString("effective_tax_amount"));
                    inputInvoiceDataService.createParam(obj);

                } else {
                    // Other types change only tax_org, with no deduction handling.
                    obj.set("tax_org", orgId);
                }
                obj.set("modifytime", new Date());
                obj.set("modifier", userId);
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                // Serial numbers are grouped by the entity of the invoice type, so each entity is
                // queried and saved once.
                String entity = InputInvoiceTypeEnum.getEntity(invoiceType);

                List<String> list = typeSerialMap.get(entity);
                if (list == null) {
                    list = new ArrayList<>(8);
                }
                list.add(obj.getString("serial_no"));
                typeSerialMap.put(entity, list);

            }
            // One transaction covers the per-entity saves, the log insert, the rim_invoice save
            // and saveParam. Any Throwable marks it for rollback and is rethrown, so none of these
            // persist and the list is not refreshed.
            try (TXHandle h = TX.required()) {
                try {
                    List<String> serialList = new ArrayList<>(selectCollection.size());
                    for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
                        //查询实体发票组织
                        QFilter filter = new QFilter("serial_no", "in", entry.getValue());
                        // At most as many primary keys are fetched as there are serial numbers in
                        // the group.
                        List<Object> list = QueryServiceHelper.queryPrimaryKeys(entry.getKey(), new QFilter[]{filter}, null,
                                entry.getValue().size());
                        DynamicObject[] invoiceList = BusinessDataServiceHelper
                                .load(list.toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()));
                        for (DynamicObject obj : invoiceList) {
                            if("change_org".equals(type)) {
                                obj.set("org", orgId);
                                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                                //可抵扣
                                if (InputInvoiceTypeEnum.canDeduction(invoiceType) || InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                                    //保存核心字段
                                    obj.set("deduction_flag", serialDeduction.get(obj.getString("serial_no")));
                                    // The amount was stored as a string, so transDecimal turns it
                                    // back into a number.
                                    obj.set("effective_tax_amount", BigDecimalUtil.transDecimal(serialDeductionAmount.get(obj.getString("serial_no"))));
                                }
                            } else {
                                obj.set("tax_org", orgId);
                            }
                            obj.set("modifytime", new Date());
                            obj.set("modifier", userId);
                        }
                        // The log gets every selected serial number in the group, whether or not a
                        // matching entity record was found.
                        serialList.addAll(entry.getValue());
                        SaveServiceHelper.save(invoiceList);
                    }
                    //回写日志
                    if("change_org".equals(type)) {
                        InvoiceLog.insert("changeorg", serialList, "");
                    } else {
                        InvoiceLog.insert("changtaxorg", serialList, "");
                    }
                    SaveServiceHelper.save(objList);
                    inputInvoiceDataService.saveParam();
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }

            //刷新发票查询
            BillList billlist = (BillList) plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }

    }

}
