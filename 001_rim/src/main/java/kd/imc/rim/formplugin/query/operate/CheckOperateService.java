/*
 * Verifies the invoices selected in a list and shows the outcome. operate loads the selected
 * rim_invoice records and keeps the types that need checking and are not already at check status
 * "1". It passes them to getDealResult, which runs the check for each invoice, saves successful
 * results and builds a JSON array of outcomes. The array goes to the modal form
 * rim_personticket_check as "personTicketInvoices", and closing that form refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;

public class CheckOperateService extends InvoiceOperateService {

    /**
     * plugin must be an AbstractListPlugin whose view is an IListView, since operate casts both.
     */
    public CheckOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection =((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)){
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        Object[] invoiceIds = selectCollection.getPrimaryKeyValues();

        //查询所有发票字段
        DynamicObject[] invoices = BusinessDataServiceHelper.load(
                "rim_invoice",
                MetadataUtil.getFields("rim_invoice"),
                new QFilter[]{new QFilter("id", "in", invoiceIds)});

        if (invoices == null) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("所选发票不存在，请刷新页面", "CheckOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }

        //可查验发票类型
        List<DynamicObject> collect = Arrays.stream(invoices)
                //只保留需要查验的发票类型
                .filter(f -> InputInvoiceTypeEnum.needCheck(f.getDynamicObject("invoice_type").getLong("id")))
                //查验不相符、未查验状态可再次查验
                .filter(f -> !"1".equals(f.getString("check_status"))).collect(Collectors.toList());

        // When every selected invoice is filtered out, only a tip is shown and no dialog opens.
        if (collect.size() == 0) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("无可查验发票", "CheckOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }

        JSONArray result = getDealResult(collect);

        // The result can be shorter than the selection because of the filters above, or because a
        // successful check had no save service. Example: 5 selected and 2 already checked give 3
        // results, so the tip shows before the dialog.
        if(result.size() < invoiceIds.length){
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("已自动为您过滤无需查验的发票", "CheckOperateService_2", "imc-rim-formplugin"), 2000);
        }

        //查验结果同步到前端
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("personTicketInvoices", result);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_personticket_check");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The type is the callback's action id; closedCallBack only refreshes the list.
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);


    }

    private JSONArray getDealResult(List<DynamicObject> collect) {

        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        // AWS recognition counts as in use when the "rimpl" setting is empty or names that class;
        // place conversion also needs "convertplace" set to "1". Both settings are read once per
        // batch.
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr) || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        //构建前端展示结果
        JSONArray result = new JSONArray();
        for (DynamicObject obj : collect) {
            // An org_id of 0 falls back to the current request's organization, which is then used
            // for the check, the tax number lookup and the system parameters.
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org_id"));
            if(orgId == 0L){
                orgId = RequestContext.get().getOrgId();
            }
            Map<String, Object> invoice = DynamicObjectUtil.dynamicObjectToMap(obj);
            //将发票对象转json格式
            InvoiceConvertService convertService = InvoiceConvertService.newInstance((Long) invoice.get("invoice_type"));
            JSONObject convert = convertService.convert(invoice);
            //到实体取校验码
            String entityId = InputInvoiceTypeEnum.getEntity((Long)invoice.get("invoice_type"));
            DynamicObject subObj = null;
            // The check code comes from the type-specific entity by serial number; a failed query
            // is ignored and the invoice is checked without it.
            try{
                subObj = QueryServiceHelper.queryOne(entityId,"check_code",new QFilter[]{new QFilter("serial_no","=",invoice.get("serial_no"))});
            }catch (Exception e){
            }
            if(subObj != null){
                convert.put("checkCode", subObj.getString("check_code"));
            }
            CheckParam invoiceCheckPart = ConvertFieldUtil.getInvoiceCheckPart(convert);
            String taxNo = convert.getString("buyerTaxNo");
            if (StringUtils.isEmpty(taxNo)) {
                // Without a buyer tax number in the converted data, the tax number of the
                // organization is used.
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }
            CheckResult checkResult = SimplyCheckService.checkInvoice(
                    invoiceCheckPart,
                    orgId,
                    taxNo);

            // Only errcode "0000" counts as success. The returned data is serialized and parsed
            // again to get a JSONObject that can be edited and marked "1".
            if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                invoiceJson.put("checkStatus", "1");
                try {
                    //AWS识别服务转换归属地
                    if(isAwsRecognition && isConvertPlace){
                        InvoiceCollectService collectService = new InvoiceCollectService();
                        collectService.convertPlace(invoiceJson);
                    }

                    InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    // When no save service matches the returned invoiceType, the invoice is
                    // neither saved nor added to the result.
                    if (invoiceSaveService != null) {

                        boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId, "is_collectowner");
                        // needUserRelation is set to "0" when is_collectowner is off, or on
                        // without collectowner_config hitting "3"; otherwise
                        // notSetUserRelationIfExist handles it.
                        if(isCollectOwner){
                            //是否开启了人发配置
                            boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config", "3");
                            if(!isHit){
                                invoiceJson.put("needUserRelation", "0");
                            }else {
                                InvoiceSaveService.notSetUserRelationIfExist(invoiceJson);
                            }
                        } else {
                            invoiceJson.put("needUserRelation", "0");
                        }

                        invoiceSaveService.save(invoiceJson);

                        result.add(invoiceJson);
                    }
                } catch (MsgException e) {
                    convert.put("checkStatus", "2");
                    convert.put("errcode", e.getErrorCode());
                    convert.put("description", e.getErrorMsg());
                    result.add(convert);
                }

            } else {
                convert.put("checkStatus", "2");
                // A null check result still gives a "2" entry, but with no errcode or description.
                if (checkResult != null) {
                    convert.put("errcode", checkResult.getErrcode());
                    convert.put("description", checkResult.getDescription());
                }
                result.add(convert);
            }
        }

        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //刷新发票查询
        BillList billlist = (BillList) plugin.getControl("billlistap");
        // The list refreshes however the dialog was closed.
        billlist.clearSelection();
        billlist.refresh();
    }

}
