/*
 * Runs the tax-bureau recording actions chosen on an invoice list: submit, update and revoke
 * recording, plus bulk maintenance of recording time or purpose, selected by the type string given
 * at construction. operate validates the selected rows, then opens a modal form or a confirm box.
 * closedCallBack and confirmCallBack pick up the answer and store a JSON map from tax number to
 * invoice configuration in the page cache under recorded_taxno. invokeRecorded walks that map,
 * checks each invoice through the DeductService chosen for the tax number, and submits batches
 * through invokeRecordSplitNew. For one channel type it may stop to show an electronic tax login
 * page, and the recorded_etax_callback branch later resumes the work. Success and failure counts
 * and messages build up in the operation_result cache entry until no tax number is left and the
 * result is shown.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 税局入账操作
 **/
public class TaxRecordedOperateService extends InvoiceOperateService {
    private static Log logger = LogFactory.getLog(TaxRecordedOperateService.class);

    public static final String OPERATE_TYPE = "operatetype";

    /**
     * Key under which the invoice list goes to the opened forms and into each commit parameter;
     * invokeRecorded reads the literal "invoices", so the two must stay equal.
     */
    public static final String INVOICES = "invoices";

    private static final int DEFAULT_SIZE = 500;

    /**
     * type decides every branch below and is also the close-callback action id and the confirm
     * callback id, so closedCallBack and confirmCallBack react only to events raised for this same
     * operation.
     */
    public TaxRecordedOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // checkPermission comes from the parent class; when it fails, nothing is queried or shown.
        if (!checkPermission()) {
            return;
        }
        // The cast requires the plugin to be a list plugin whose view is an IListView; the
        // selected rows give the primary keys of the invoices to act on.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票",
                    "RecordedOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        parentCustomParams.get("querytype");
        // 根据选择数据查询发票数据
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        // The rows are read again from rim_invoice, ordered by id descending, so the status checks
        // below use the stored values rather than what the list displays.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                new QFilter[]{filte}, "id desc");
        // count is the number of rows actually found and is passed with the error text to
        // showMessage.
        int count = invoiceCollection.size();
        // message collects errors across all invoices, so after the first failing invoice no later
        // invoice is added to invoices; that list is only used when no error was found at all.
        StringBuilder message = new StringBuilder();
        JSONArray invoices = new JSONArray();
        for (DynamicObject object : invoiceCollection) {
            // 操作前置校验
            String recordedStatus = object.getString("tax_recorded_status");
            object.getString("tax_recorded_purpose");
            object.getDate("tax_recorded_time");
            String invoiceCode = object.getString("invoice_code");
            String invoiceNo = object.getString("invoice_no");
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            // A missing invoice type reads as null, and a non-positive value is rejected the same
            // way.
            if (invoiceType == null || invoiceType <= 0) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的发票类型不能为空",
                        "RecordedOperateService_14", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 流水号
            String serialNo = object.getString("serial_no");
            if (StringUtils.isBlank(serialNo)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的流水号不能为空",
                        "RecordedOperateService_15", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 提交入账
            if ("recorded_commit".equals(type) && StringUtils.isNotBlank(recordedStatus) && !"01".equals(recordedStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的入账状态不等于未入账，请选择未入账数据",
                        "RecordedOperateService_5", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 入账更新
            if ("recorded_update".equals(type) && !"02".equals(recordedStatus)
                    && !"03".equals(recordedStatus)
                    && !"06".equals(recordedStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s不是已入账或入账撤销的发票",
                        "RecordedOperateService_16", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 撤销入账
            if ("recorded_revoke".equals(type) && !"02".equals(recordedStatus) && !"03".equals(recordedStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的入账状态不等于已入账(企业所得税前扣除) 或 已入账(企业所得税不扣除)",
                        "RecordedOperateService_9", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 维护入账时间、入账用途
            if (("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)) && ("11".equals(recordedStatus) ||
                    "02".equals(recordedStatus) || "03".equals(recordedStatus) || "06".equals(recordedStatus))) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s入账处理中、已入账或已撤销入账，不能批量修改税局入账用途或税局入账时间",
                        "RecordedOperateService_10", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Example: with invoices A, B, C where only B fails, A is added, B's message makes the
            // builder non-blank, and C is skipped; the method then returns at the error branch
            // anyway.
            if (StringUtils.isBlank(message.toString())) {
                invoices.add(object);
            }
        }
        // The title defaults to the submit label and is replaced for the other four types; it
        // becomes the caption of the error dialog or is cached as deduct_title.
        String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin", new Object[0]);
        if ("recorded_update".equals(type)) {
            recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin", new Object[0]);
        }
        if ("recorded_revoke".equals(type)) {
            recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin", new Object[0]);
        }
        if ("maintain_recorded_purpose".equals(type)) {
            recordedName = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin", new Object[0]);
        }
        if ("maintain_recorded_time".equals(type)) {
            recordedName = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin", new Object[0]);
        }
        String messageText = message.toString();
        if (StringUtils.isNotBlank(messageText)) {
            // Any error stops the whole operation: no form or confirm box opens, even for the
            // invoices that passed.
            ViewUtil.showMessage(plugin, recordedName, message.toString(), 0, count);
            return;
        } else {
            // These page cache entries are written only when every selected invoice passed.
            plugin.getPageCache().put("deduct_title", recordedName);
            plugin.getPageCache().put("operateType", type);
        }
        if ("recorded_commit".equals(type) || "recorded_update".equals(type)) {
            // 提交入账弹窗
            FormShowParameter showParameter = new FormShowParameter();
            // The invoices and operation type are written into the custom parameter map taken from
            // the list view's own show parameter, which is then handed to the modal form.
            parentCustomParams.put(INVOICES, invoices);
            parentCustomParams.put("operateType", type);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_tax_recorded_commit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id equals type, which closedCallBack compares against to continue after
            // the form closes.
            CloseCallBack closeCallBack = new CloseCallBack(
                    plugin, type);
            if ("recorded_update".equals(type)) {
                showParameter.setCaption(ResManager.loadKDString("入账更新汇总",
                        "RecordedOperateService_18", "imc-rim-formplugin", new Object[0]));
            }
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }

        /** 点击撤销入账，弹确认框 **/
        if ("recorded_revoke".equals(type)) {
            // The listener id is type, so confirmCallBack runs the revoke only for this id and
            // only on Yes, and it queries the invoices again there.
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("是否确认撤销入账？",
                    "RecordedOperateService_11", "imc-rim-formplugin", new Object[0])), "",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
        }
        /** 批量修改入账时间、入账用途弹框 **/
        if ("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)) {
            // 维护入账时间、入账用途弹窗
            FormShowParameter showParameter = new FormShowParameter();
            parentCustomParams.put(INVOICES, invoices);
            // update_time or update_purpose tells the rim_recorded_update form which field to
            // edit; the title goes in both as deduct_title and as the caption.
            String updateType = "update_time";
            String title = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin", new Object[0]);
            if ("maintain_recorded_purpose".equals(type)) {
                updateType = "update_purpose";
                title = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin", new Object[0]);
            }
            parentCustomParams.put("update_type", updateType);
            parentCustomParams.put("deduct_title", title);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_recorded_update");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(
                    plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption(title);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Events whose action id is neither type nor recorded_etax_callback pass through without
        // effect.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(type, actionId)) {
            if ("recorded_commit".equals(type) || "recorded_update".equals(type)) {
                // The submit form's return value is stored as text under recorded_taxno, and
                // invokeRecorded parses it as a JSON object keyed by tax number; a null return
                // ends the flow here.
                Object recordedParam = closedCallBackEvent.getReturnData();
                if (recordedParam != null) {
                    plugin.getPageCache().put("recorded_taxno", recordedParam.toString());
                    String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin", new Object[0]);
                    if ("recorded_update".equals(type)) {
                        recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin", new Object[0]);
                    }
                    if ("recorded_revoke".equals(type)) {
                        recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin", new Object[0]);
                    }
                    // recorded_title is cached for the result display; the label is chosen from
                    // type in the same way as in operate.
                    plugin.getPageCache().put("recorded_title", recordedName);
                    invokeRecorded();
                }
            }
            /** 批量修改入账时间、入账用途弹框回调**/
            if ("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)) {
                Object data = closedCallBackEvent.getReturnData();
                if (data != null) {
                    // The maintenance form must return a JSONObject with message and code; only
                    // code 0000 counts as success and refreshes the list, other codes show the
                    // message as a tip, and a blank message shows nothing.
                    JSONObject returnData = (JSONObject) data;
                    if (StringUtils.isNotBlank(returnData.get("message").toString())) {
                        if ("0000".equals(returnData.get("code"))) {
                            plugin.getView().showSuccessNotification(returnData.get("message").toString(), Integer.valueOf(2000));
                            plugin.getView().invokeOperation("refresh");
                        } else {
                            plugin.getView().showTipNotification(returnData.get("message").toString(), Integer.valueOf(2000));
                        }
                    }
                }
            }
        }
        // This branch resumes after the electronic tax login page opened by loginEleClient closes;
        // it relies on recorded_login_taxno and recorded_taxno as that method left them.
        if ("recorded_etax_callback".equals(actionId)) {
            String taxNo = plugin.getPageCache().get("recorded_login_taxno");
            String cache = plugin.getPageCache().get("recorded_taxno");
            plugin.getPageCache().get("recorded_title");
            // A missing or empty cache means nothing is pending, so the callback stops without
            // showing any result.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(cache)) {
                return;
            }
            JSONObject cacheObject = JSONObject.parseObject(cache);
            if (ObjectUtils.isEmpty(cacheObject)) {
                return;
            }
            // The tax number that needed login is submitted first with the group saved for it,
            // then removed; its purpose groups not yet sent are put back under it. Any tax numbers
            // still left go back through invokeRecorded, which may open the login page again.
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(taxNo)) {
                // configObj is the purpose-group parameter saved by loginEleClient; when the cache
                // no longer holds the tax number, nothing is submitted and only the removal below
                // happens.
                JSONObject configObj = cacheObject.getJSONObject(taxNo);
                JSONArray restInvoices = null;
                if (!ObjectUtils.isEmpty(configObj)) {
                    // restInvoices is taken out before submitting so it is not copied into the
                    // commit parameters.
                    restInvoices = configObj.getJSONArray("restInvoices");
                    configObj.remove("restInvoices");
                    invokeRecordSplitNew(configObj);
                }
                cacheObject.remove(taxNo);
                // Only a non-empty remainder is put back, and it is stored under invoices, so
                // invokeRecorded checks those invoices again and starts a new round of grouping
                // and login for them.
                if (CollectionUtils.isNotEmpty(restInvoices)) {
                    JSONObject restConfig = new JSONObject();
                    restConfig.put(INVOICES, restInvoices);
                    cacheObject.put(taxNo, restConfig);
                }
            }
            // When no tax number is left, the accumulated result is displayed instead of another
            // pass.
            if (cacheObject.isEmpty()) {
                DeductionUtils.showResultRecorded(plugin);
            } else {
                // The remaining work goes back under the key invokeRecorded reads.
                plugin.getPageCache().put("recorded_taxno", cacheObject.toJSONString());
                invokeRecorded();
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is the type given to ConfirmCallBackListener in operate.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("recorded_revoke".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 获取发票
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again when the user answers, so it reflects the rows selected
            // at that moment.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // 根据选择数据查询发票数据
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                    "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                    new QFilter[]{filte}, "id desc");
            // If none of the selected ids exist any more, nothing is submitted and no result is
            // shown.
            if (CollectionUtils.isEmpty(invoiceCollection)) {
                logger.info("撤销勾选：没有查询到对应的数据，不做变动");
                return;
            }
            // createRecordedParamNew builds the tax-number map that invokeRecorded expects, each
            // entry holding an invoices array; a null result ends the flow without a message.
            JSONObject recordedParam = RecordedConstant.createRecordedParamNew(invoiceCollection, type, "1", null);
            if (recordedParam != null) {
                plugin.getPageCache().put("recorded_taxno", recordedParam.toString());
                // type is recorded_revoke on this path, so the revoke label ends up in
                // recorded_title.
                String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin", new Object[0]);
                if ("recorded_update".equals(type)) {
                    recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin", new Object[0]);
                }
                if ("recorded_revoke".equals(type)) {
                    recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin", new Object[0]);
                }
                plugin.getPageCache().put("recorded_title", recordedName);
                invokeRecorded();
            }
        }
    }

    /**
     * 勾选的入账操作，分组提交入账、更新入账、撤销入账。
     */
    public void invokeRecorded() {
        // recorded_taxno must hold a JSON object that maps each tax number to an object with an
        // invoices array; an empty string or empty object only shows a tip.
        String cache = plugin.getPageCache().get("recorded_taxno");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(cache)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空",
                    "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONObject cacheJson = JSONObject.parseObject(cache);
        if (ObjectUtils.isEmpty(cacheJson)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空",
                    "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // 需要从cacheJson移出的key
        List<String> list = new ArrayList<>(cacheJson.size());
        logger.info("登录检测税号:{}", cacheJson.keySet());
        logger.info("页面入账-最初始参数：操作类型{}, 税号分批的入参{}", type, cache);
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            String taxNo = entry.getKey();
            JSONObject configObj = cacheJson.getJSONObject(taxNo);
            JSONArray invoices = configObj.getJSONArray("invoices");
            // 校验参数
            if (CollectionUtils.isEmpty(invoices)) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ErrorType.PARAM_ERROR.getName());
                continue;
            }
            if (kd.bos.dataentity.utils.StringUtils.isBlank(taxNo)) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ErrorType.TAXNO_NULL.getName());
                continue;
            }
            // The deduction type derived from the tax number selects the DeductService;
            // invokeRecordSplitNew repeats the same lookup.
            String dktype = DeductionConstant.getDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
            // 没查到DeductService实现方式，入账结果设置失败，跳过该税号
            if (deductService == null) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ResManager.loadKDString("该组织的收票通道不支持税局入账操作",
                        "TaxRecordedOperateService_4", "imc-rim-formplugin", new Object[0]));
                continue;
            }

            // 逐张校验发票参数
            List<JSONObject> invoiceSuccessList = new ArrayList<>(1);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                JSONObject checkResult = deductService.checkRecordedInvoiceParam(jsonObject, type);
                if (!ResultContant.isSuccess(checkResult)) {
                    JSONArray objects = new JSONArray();
                    // The invoice code and number are copied into the check result because
                    // setCacheTip labels each failure line from these two fields.
                    checkResult.put("invoiceNo", jsonObject.getString("invoiceNo"));
                    checkResult.put("invoiceCode", jsonObject.getString("invoiceCode"));
                    objects.add(checkResult);
                    setCacheTip(taxNo, objects, checkResult.getString("description"));
                } else {
                    invoiceSuccessList.add(jsonObject);
                }
            }
            // If every invoice failed the check, the tax number is finished with only failure
            // entries.
            if (CollectionUtils.isEmpty(invoiceSuccessList)) {
                list.add(taxNo);
                continue;
            }
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("operateType", type);
            // Type 5 submits all checked invoices in one call, with no login step. Type 4 needs an
            // electronic tax login and submits one group per nextEntryMarkStatus value. Any other
            // type adds nothing to list, so its tax number stays in cacheJson and the result is
            // not shown in this pass.
            if ("5".equals(dktype)) {
                param.put("dktype", "5");
                param.put("invoiceSuccessList", invoiceSuccessList);
                invokeRecordSplitNew(param);
                list.add(taxNo);
            } else if ("4".equals(dktype)) {
                // 按入账用途分组提交
                Map<String, List<JSONObject>> taxRecordedPurposeMap = invoiceSuccessList.stream()
                        .collect(Collectors.groupingBy(t -> t.getString("nextEntryMarkStatus")));
                List<JSONObject> restInvoices = new ArrayList<>(invoiceSuccessList);
                for (Map.Entry<String, List<JSONObject>> etaxEntry : taxRecordedPurposeMap.entrySet()) {
                    // restInvoices is one list shared by all iterations; removing the current
                    // group leaves only the groups not yet visited, which loginEleClient stores if
                    // it has to open the login page.
                    restInvoices.removeAll(etaxEntry.getValue());
                    JSONObject paramNewEtax = new JSONObject();
                    paramNewEtax.putAll(param);
                    paramNewEtax.put("dktype", "4");
                    paramNewEtax.put("invoiceSuccessList", etaxEntry.getValue());
                    paramNewEtax.put("nextEntryMarkStatus", etaxEntry.getKey());

                    paramNewEtax.put("restInvoices", restInvoices);
                    // A true return means the login page is open and the remaining work is cached;
                    // invokeRecorded stops here and resumes from the recorded_etax_callback branch
                    // of closedCallBack.
                    boolean isBreak = loginEleClient(cacheJson, list, taxNo, paramNewEtax);
                    if (isBreak) {
                        return;
                    }
                    // restInvoices is dropped so it is not sent with the commit parameters.
                    paramNewEtax.remove("restInvoices");
                    // On login failure the description is recorded against the tax number's
                    // invoices, and the loop moves on to the next group, which tries to log in
                    // again.
                    if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(paramNewEtax.get("loginFail"))) {
                        list.add(taxNo);
                        JSONObject loginFail = paramNewEtax.getJSONObject("loginFail");
                        setCacheTip(taxNo, invoices, loginFail.getString("description"));
                        continue;
                    }
                    invokeRecordSplitNew(paramNewEtax);
                    list.add(taxNo);
                }
            }
        }
        // Handled tax numbers, whether they succeeded or failed, are removed; the accumulated
        // result is shown only when none remain.
        for (String tt : list) {
            cacheJson.remove(tt);
        }
        if (cacheJson.isEmpty()) {
            DeductionUtils.showResultRecorded(plugin);
        }
    }

    /**
     * 拆分入账操作
     *
     * @param param 入账参数，含税号、操作类型及待入账发票
     */
    public void invokeRecordSplitNew(JSONObject param) {
        // param needs taxNo, operateType and invoiceSuccessList; the DeductService is looked up
        // again from the tax number, as in invokeRecorded.
        String taxNo = param.getString("taxNo");
        String opereateType = param.getString("operateType");
        String dktype = DeductionConstant.getDkType(taxNo);
        RecordedConstant recordedConstant = new RecordedConstant();
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        List<JSONObject> invoiceList = (List<JSONObject>) param.get("invoiceSuccessList");
        // Example: with maxSizeRecorded at 500, a list of 500 invoices goes out in one call, while
        // 501 takes the split branch; each chunk is sent, counted and reported on its own, so a
        // failing chunk does not stop later ones.
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                JSONObject paramSplit = new JSONObject();
                // Each chunk gets a copy of all the parameters with invoices replaced by the
                // chunk, so chunks do not overwrite each other's invoices or result.
                paramSplit.putAll(param);
                paramSplit.put(INVOICES, list);
                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null response becomes an error with code 2002 and the parameter-error text, so
                // the chunk counts as failed.
                if (result == null) {
                    result = new JSONObject();
                    result.put("errcode", "2002");
                    result.put("description", ErrorType.PARAM_ERROR.getName());
                }
                if (ResultContant.isSuccess(result)) {
                    paramSplit.put("result", result);
                    // On success the response is attached as result before dealInvoiceSuccess
                    // receives the parameters, and the chunk size is added to the success count.
                    recordedConstant.dealInvoiceSuccess(paramSplit, opereateType);
                    setCacheSuccess(list.size());
                } else {
                    // The chunk goes through a JSON round trip to become a JSONArray, so
                    // setCacheTip can write one line per invoice and count the whole chunk as
                    // failed.
                    setCacheTip(taxNo, JSONArray.parseArray(JSONObject.toJSONString(list)), result.getString("description"));
                }
            }
        } else {
            // Without splitting, the caller's param is changed in place: invoices is added and, on
            // success, result as well.
            param.put(INVOICES, invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (result == null) {
                result = new JSONObject();
                result.put("errcode", "2002");
                result.put("description", ErrorType.PARAM_ERROR.getName());
            }
            if (ResultContant.isSuccess(result)) {
                param.put("result", result);
                recordedConstant.dealInvoiceSuccess(param, opereateType);
                setCacheSuccess(invoiceList.size());
            } else {
                setCacheTip(taxNo, JSONArray.parseArray(JSONObject.toJSONString(invoiceList)), result.getString("description"));
            }
        }
    }

    /**
     * 设置入账结果-成功结果
     *
     * @param successNum 成功发票数量
     */
    private void setCacheSuccess(int successNum) {
        // Because this object is a success result, setOperationResult2Cache adds only the counts,
        // with no message or error code.
        JSONObject resultParam = ResultContant.createSuccessJSONObject();
        resultParam.put("successNum", successNum);
        resultParam.put("failNum", 0);
        setOperationResult2Cache(resultParam);
    }

    /**
     * 设置入账结果-失败结果
     *
     * @param taxNo 税号
     * @param invoices 失败的发票
     * @param messageParam 失败结果
     */
    private void setCacheTip(String taxNo, JSONArray invoices, String messageParam) {
        // The error code is always the parameter-error code whatever caused the failure, so the
        // cause appears only in the message text.
        JSONObject resultParam = new JSONObject();
        resultParam.put("errcode", ErrorType.PARAM_ERROR.getCode());
        StringBuilder message = new StringBuilder();
        // With a null or empty array the message is empty and failNum is 0, so only the error code
        // reaches the cache.
        if (CollectionUtils.isNotEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                // One line per invoice: its code/number group, the tax number and the shared
                // failure text.
                message.append(String.format(ResManager.loadKDString("发票：%1$s，税号%2$s，%3$s",
                        "DeductionLoginOperateService_3", "imc-rim-formplugin", new Object[0]),
                        CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo), taxNo, messageParam)).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        resultParam.put("message", message.toString());
        resultParam.put("successNum", 0);
        resultParam.put("failNum", CollectionUtils.isNotEmpty(invoices) ? invoices.size() : 0);
        setOperationResult2Cache(resultParam);
    }

    /**
     * 在页面缓存中累积（成功、失败）发票数量，并保存提示信息
     *
     * @param operationRtn 本次操作结果
     */
    protected void setOperationResult2Cache(JSONObject operationRtn) {
        // A null result is ignored.
        if (operationRtn == null)
            return;
        // operation_result keeps running totals across every batch, tax number and login round
        // trip; the first call starts from a fresh success object.
        String resultCache = this.plugin.getPageCache().get("operation_result");
        JSONObject resultInfo = null;
        int successNum = 0, failNum = 0;
        StringBuilder message = new StringBuilder();
        if (resultCache != null) {
            resultInfo = JSONObject.parseObject(resultCache);
            successNum += resultInfo.getIntValue("successNum");
            failNum += resultInfo.getIntValue("failNum");
            String msg = resultInfo.getString("message");
            if (msg != null) {
                message.append(msg);
            }
        } else {
            resultInfo = ResultContant.createSuccessJSONObject();
        }
        // Only failed results change the error code and add message text, and the latest non-blank
        // errcode wins. Example: cached 3 successes and 1 failure plus a failure result with
        // failNum 2 gives 3 and 3, with the new message appended after the old one.
        if (!ResultContant.isSuccess(operationRtn)) {
            // 异常情况，记录错误码和提示
            String errcode = operationRtn.getString("errcode");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(errcode)) {
                resultInfo.put("errcode", errcode);
            }
            String messageTip = operationRtn.getString("message");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(messageTip)) {
                message.append(messageTip);
            }
        }
        // Both counts must be present in operationRtn; setCacheSuccess and setCacheTip always set
        // them.
        successNum += operationRtn.getInteger("successNum");
        failNum += operationRtn.getInteger("failNum");
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        // The merged message replaces the cached one, and the whole object is saved back as JSON
        // text for the next call.
        resultInfo.put("message", message.toString());
        this.plugin.getPageCache().put("operation_result", resultInfo.toJSONString());
    }


    /**
     * 电子税局登录，需要登录页时打开登录页
     *
     * @return 已打开登录页时返回true
     */
    private boolean loginEleClient(JSONObject cacheJson, List<String> list, String taxNo, JSONObject paramNewEtax) {
        // 发起登录
        NewEtaxDeductService service = new NewEtaxDeductService(0L);
        // A NewEtaxDeductService is created here only for the login check and the login page of
        // this tax number.
        JSONObject loginResult = service.login(taxNo);
        if (ResultContant.isSuccess(loginResult)) {
            JSONObject data = loginResult.getJSONObject("data");
            // When a login page is needed, it is shown with callback id recorded_etax_callback,
            // which closedCallBack handles, and the tax number is cached so the callback knows
            // which entry to resume.
            if (service.needOpenLoginPage(data)) {
                data.put("taxNo", taxNo);
                service.showLoginPage(data, plugin, "recorded_etax_callback");
                plugin.getPageCache().put("recorded_login_taxno", taxNo);
                // Tax numbers already finished in this pass are removed before saving, so the
                // callback does not send them again; the caller returns at once, so its loop over
                // cacheJson does not go on after these removals.
                for (String tt : list) {
                    cacheJson.remove(tt);
                }
                // The current purpose group is stored under this tax number, replacing the
                // original config, together with the purpose groups of the same tax number not
                // yet sent. The callback submits the group once and puts the rest back.
                cacheJson.put(taxNo, paramNewEtax);
                // Tax numbers not yet reached in invokeRecorded stay in cacheJson and are handled
                // when the callback calls invokeRecorded again.
                plugin.getPageCache().put("recorded_taxno", cacheJson.toJSONString());
                return true;
            } else {
                // When already logged in, false is returned with no loginFail, and the caller
                // submits the group directly.
                logger.info("已登录：{}", loginResult);
                // 代表已登录
            }
        } else {
            // A failed or null login result is stored as loginFail on the group parameters; the
            // caller reads it, records the failure and skips submitting that group.
            if (loginResult == null) {
                loginResult = new JSONObject();
                loginResult.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
                loginResult.put("description", ErrorType.ALl_E_LOGIN_FAIL.getName());
            }
            logger.info("获取登录状态失败：{}", loginResult);
            paramNewEtax.put("loginFail", loginResult);
        }
        return false;
    }


    /**
     * 入账拆分逻辑
     *
     * @return 成功数量与失败数量
     */
    public Pair<Integer, Integer> invokeRecordSplit(DeductService deductService, List<JSONObject> invoiceList, JSONObject param,
                                                    int fail, int success, StringBuilder message, List<JSONObject> resultList) {
        // fail and success are the caller's running totals, and the updated values come back as a
        // pair with success on the left and fail on the right. When api is "1", failed batches go
        // into resultList with their response instead of producing message lines.
        String api = param.getString("api");
        // Success is judged here by errcode 0000, and a null response counts as neither success
        // nor failure.
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                JSONObject paramSplit = new JSONObject();
                paramSplit.putAll(param);
                paramSplit.put(INVOICES, list);
                JSONObject result = deductService.recordedCommit(paramSplit);
                if (result != null) {
                    if (!"0000".equals(result.getString("errcode"))) {
                        fail += list.size();
                        if ("1".equals(api)) {
                            paramSplit.put("result", result);
                            resultList.add(paramSplit);
                        } else {
                            String description = result.getString("description");
                            for (JSONObject jsonObject : list) {
                                getFaliMsg(message, jsonObject, description);
                            }
                        }
                    } else {
                        success += list.size();
                        paramSplit.put("result", result);
                        resultList.add(paramSplit);
                    }
                }
            }
        } else {
            param.put(INVOICES, invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (result != null) {
                // In the single-batch case a failure returns at once with the updated counts.
                if (!"0000".equals(result.getString("errcode"))) {
                    fail += invoiceList.size();
                    if ("1".equals(api)) {
                        param.put("result", result);
                        resultList.add(param);
                        return Pair.of(success, fail);
                    } else {
                        String description = result.getString("description");
                        for (JSONObject jsonObject : invoiceList) {
                            getFaliMsg(message, jsonObject, description);
                        }
                    }
                    logger.info("fail size: {}", fail);
                    return Pair.of(success, fail);
                } else {
                    // On success the batch is counted, and its parameters with the response are
                    // added to resultList whatever api is.
                    success += invoiceList.size();
                    param.put("result", result);
                    resultList.add(param);
                }
            }
        }
        logger.info("fail size: {}", fail);
        logger.info("success size: {}", success);
        return Pair.of(success, fail);
    }

    /**
     * Appends one line with the invoice's code/number group followed by msgStr; invokeRecordSplit
     * uses it for failed batches when api is not "1".
     */
    private void getFaliMsg(StringBuilder message, JSONObject jsonObject, String msgStr) {
        String invoiceCode = jsonObject.getString("invoiceCode");
        String invoiceNo = jsonObject.getString("invoiceNo");
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);

        String msg = String.format(ResManager.loadKDString("发票：%1$s %2$s",
                "TaxRecordedOperateService_1", "imc-rim-formplugin", new Object[0]), codeGroup, msgStr);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
    }
}
