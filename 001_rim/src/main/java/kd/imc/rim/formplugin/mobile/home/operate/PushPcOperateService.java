/*
 * Delivers the invoices and attachments a user picked, which are cached under the index page id,
 * to a waiting bill page on mobile or on PC. operate reads the form's custom parameters and
 * chooses the mobile or PC path. On mobile it verifies the invoices and converts each one not at
 * errorLevel "0". If none sit at "0", it pushes at once; otherwise it opens a verify list, and
 * closedCallBack finishes the push once that list returns "import". The two share the page-cache
 * keys importInvoice and importAttach. pushData picks the transport (socket, poll, custom or
 * return to parent) and then opens a callback URL or closes the view.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @descrpiton: PC端推送单据
 **/
public class PushPcOperateService extends AbstractOperateService {
    private static Log logger = LogFactory.getLog(PushPcOperateService.class);

    /**
     * type is later passed as the CloseCallBack action key when the verify list is opened; plugin
     * supplies the view, the page cache and the custom parameters that every method reads.
     */
    public PushPcOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // Every later branch reads this one parameter map; closedCallBack, pushData and
        // getAttachList fetch it again from the same plugin rather than receiving it.
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String fpzsPageId = (String) customParam.get("fpzsPageId");
        String indexPageId = (String) customParam.get("indexPageId");
        String pushType = (String) customParam.get("pushType");
        String linkKey = (String) plugin.getView().getFormShowParameter().getCustomParams().get("linkKey");
        // The form show parameter's linkKey wins and the custom-parameter value is only a fallback
        // for null; closedCallBack reads linkKey from the custom parameters alone.
        linkKey = Optional.ofNullable(linkKey).orElseGet(() -> (String) customParam.get("linkKey"));
        // The invoice cache is parsed as a JSON object whose keys become invoice ids (parsed with
        // Long.parseLong below), and the attachment cache as a JSON array of attachment ids.
        String invoiceCacheStr = CacheHelper.get(indexPageId + "cache_selected_invoice");
        String attachCacheStr = CacheHelper.get(indexPageId + "cache_selected_attach");
        ExpenseRelationService ers = new ExpenseRelationService();
        String billId = (String) customParam.get("billId");
        String billType = (String) customParam.get("billType");
        // A non-empty billType replaces entityId as the entity used for the file-bag lookup.
        String entityId = StringUtils.isEmpty(billType) ? (String) customParam.get("entityId") : billType;
        // The file bag is only queried when both billId and entityId are non-empty; otherwise
        // fileBagNo is "" and counts as empty.
        String fileBagNo = StringUtils.isEmpty(billId) || StringUtils.isEmpty(entityId) ? "" : ers.queryFileBagNo(billId,
                entityId);
        boolean fileBagEmpty = StringUtils.isEmpty(fileBagNo);
        // This first check works on the raw strings; the one after parsing also catches cached
        // text such as "{}" or "[]", which is non-empty but parses to an empty collection.
        if (StringUtils.isEmpty(invoiceCacheStr) && StringUtils.isEmpty(attachCacheStr) && fileBagEmpty) {
            plugin.getView().showTipNotification(ResManager.loadKDString(
                    "不存在符合导入单据的数据，请检查是否已采集发票附件或文件袋，或采集的发票是否合规。", "FpzsMainPlugin_108",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        // OrderedField keeps the keys in cached order, so invoiceIds below follows the order of
        // selection and the uploadSeq values follow it too. A null string parses to null, which
        // happens when only a file bag is present.
        JSONObject invoiceObj = JSONObject.parseObject(invoiceCacheStr, Feature.OrderedField);
        JSONArray attachObj = JSONArray.parseArray(attachCacheStr);

        if (CollectionUtils.isEmpty(invoiceObj) && CollectionUtils.isEmpty(attachObj) && fileBagEmpty) {
            plugin.getView().showTipNotification(ResManager.loadKDString(
                    "不存在符合导入单据的数据，请检查是否已采集发票附件或文件袋，或采集的发票是否合规。", "FpzsMainPlugin_108",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        boolean isInvoiceBox = StringUtils.equals((String) customParam.get("invoiceBox"), "1");
        // String.valueOf turns a missing resource into the text "null", so the later
        // "expense_mobile" comparison and the converter lookup never receive a Java null.
        String resource = String.valueOf(customParam.get("resource"));
        String multiTenant = (String) customParam.get("multiTenant");


        // Any non-empty multiTenant forces the PC path. Otherwise the mobile path is taken when
        // fpzsPageId is empty or resource is "expense_mobile"; for example, fpzsPageId "abc" with
        // resource "expense_mobile" still goes to mobile.
        boolean pushBillMobile = false;
        if (StringUtils.isNotEmpty(multiTenant)) {
            pushBillMobile = false;
        } else {
            pushBillMobile = StringUtils.isEmpty(fpzsPageId) || "expense_mobile".equals(resource);
        }
        if (pushBillMobile) {// 推送单据是移动端
            logger.info("推送单据移动端{}", fpzsPageId);
            // Only attachments are pushed when there are no invoices, unless the call comes from
            // the invoice box. In that case it falls through, and a null invoiceObj is read as
            // having no invoices.
            if (ObjectUtils.isEmpty(invoiceObj) && !isInvoiceBox) {
                JSONObject returnData = new JSONObject();
                // getAttachList returns an empty array for a null or empty attachment list, so a
                // file-bag-only push sends an empty attachData.
                JSONArray attachArray = getAttachList(attachObj);

                returnData.put("attachData", attachArray);
                InvoiceLog.insertExpenseLog("发票助手H5导入单据",
                        String.valueOf(customParam.get("billId")),
                        String.valueOf(customParam.get("billNo")),
                        returnData.toJSONString());
                // This overload closes the view after pushing, unless a callback URL or openType
                // "2" is configured.
                pushData(pushType, linkKey, returnData);
                clearCache();
                return;
            }

            // invoiceObj can only be null here on the invoice-box path, which then verifies an
            // empty id list.
            Set<String> keySet = invoiceObj == null ? new HashSet<>() : invoiceObj.keySet();
            Iterator<String> iterator = keySet.iterator();
            List<Long> invoiceIds = new ArrayList<>(keySet.size());
            while (iterator.hasNext()) {
                // Each key must be a numeric string; any other key throws NumberFormatException
                // and stops the push before anything is sent.
                invoiceIds.add(Long.parseLong(iterator.next()));
            }

            JSONArray list = VerifyUtil.verifyByMainIds(customParam, invoiceIds, false);
            VerifyService.verifySequenceNo(customParam, list);


            JSONArray filterArray = new JSONArray();
            JSONArray importArray = new JSONArray();
            JSONArray importArrayCache = new JSONArray();
            JSONArray importConvertArray = new JSONArray();
            // Entries with errorLevel "0" go to filterArray; every other value, null included, is
            // imported and converted. For example, levels "0", "1" and null give one filtered
            // entry and two imported ones.
            for (int i = 0; i < list.size(); i++) {
                JSONObject mainObj = list.getJSONObject(i);
                String level = mainObj.getString("errorLevel");
                if ("0".equals(level)) {
                    filterArray.add(mainObj);
                } else {
                    importArray.add(mainObj);

                    Long invoiceType = mainObj.getLong("invoice_type");
                    // The converter is chosen by invoice_type and resource. The verify fields and
                    // the id are copied onto the result, because the ordering below looks invoices
                    // up by id and the verify list needs the messages.
                    InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
                    JSONObject result = convertService.convert(mainObj);
                    result.put("errorLevel", mainObj.get("errorLevel"));
                    result.put("validateMessage", mainObj.get("validateMessage"));
                    result.put("verifyResult", mainObj.get("verifyResult"));
                    result.put("id", mainObj.getLong("id"));
                    // The same converted object goes into both arrays, so a field added through
                    // one is seen through the other.
                    importArrayCache.add(result);
                    importConvertArray.add(result);
                }
            }
            // The data status of each imported invoice is updated before the code decides between
            // pushing directly and showing the verify list, so it happens in both cases.
            if (!CollectionUtils.isEmpty(importConvertArray)) {
                Long rimUser = FpzsMainService.getRimUser(customParam);
                Long userId = FpzsMainService.getUserId(customParam);
                for (int i = 0; i < importConvertArray.size(); i++) {
                    JSONObject importInvoice = importConvertArray.getJSONObject(i);
                    String level = importInvoice.getString("errorLevel");
                    String serialNo = importInvoice.getString("serialNo");
                    // The converted "invoiceType" is mapped back through
                    // InputInvoiceTypeEnum.getInvoiceTypeByAwsType before being passed on with the
                    // level and serialNo.
                    VerifyUtil.updateDataStatus(level, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(importInvoice.getString("invoiceType")), Boolean.TRUE, rimUser,
                            true, userId);
                }
            }

            if (filterArray.isEmpty()) {
                //不存在不合规发票直接导入
                JSONObject returnData = new JSONObject();

                JSONArray importAttachArray = getAttachList(attachObj);
                JSONArray orderedImportArray = new JSONArray();
                // Keying by id lets the output follow the order of invoiceIds rather than the
                // order the verification returned.
                Map<Long, JSONObject> importArrayMap = new HashMap<>(importConvertArray.size());
                for (int i = 0; i < importConvertArray.size(); i++) {
                    JSONObject importInvoice = importConvertArray.getJSONObject(i);
                    importArrayMap.put(importInvoice.getLong("id"), importInvoice);
                }
                int index = 0;
                // One timestamp is shared by this whole batch, and index counts only the invoices
                // actually output. For ids 5, 7 and 9 where 7 is missing from the map, 5 gets
                // index 0 and 9 gets index 1.
                String uploadIndex = String.valueOf(System.currentTimeMillis());
                for (Long invoiceId : invoiceIds) {
                    JSONObject orderedImportInvoice = importArrayMap.get(invoiceId);
                    // Ids with no converted entry are skipped without using up a sequence index.
                    if (ObjectUtils.isEmpty(orderedImportInvoice)) {
                        continue;
                    }
                    Long uploadSeq = RecognitionCheckService.getInvoiceSeq(uploadIndex, 0, index);
                    orderedImportInvoice.put("uploadSeq", uploadSeq);
                    orderedImportArray.add(orderedImportInvoice);
                    index++;
                }

                logger.info("推送发票信息到移动端:{}", orderedImportArray);
                returnData.put("attachData", importAttachArray);
                returnData.put("invoiceData", orderedImportArray);
                InvoiceLog.insertExpenseLog("发票助手H5导入单据",
                        String.valueOf(customParam.get("billId")),
                        String.valueOf(customParam.get("billNo")),
                        returnData.toJSONString());
                pushData(pushType, linkKey, returnData);
                clearCache();
            } else {
                // The import list goes to this page's cache: the verify list opened below updates it
                // there, and closedCallBack later reads the same keys from plugin.getPageCache().
                IPageCache pageCache = plugin.getPageCache();

                pageCache.put("importInvoice", SerializationUtils.toJsonString(importArrayCache));
                // When the selection had no attachments, attachIds stays null and importAttach is
                // never written, so closedCallBack sends an empty attachData even if imported
                // invoices have linked attachments.
                Set<Long> attachIds = null;
                if (!CollectionUtils.isEmpty(attachObj)) {
                    attachIds = new HashSet<>(attachObj.size());
                    for (int i = 0; i < attachObj.size(); i++) {
                        attachIds.add(attachObj.getLong(i));
                    }
                    // Attachments linked to filtered invoices are removed first, then those linked
                    // to imported ones are added, so an attachment linked to both ends up kept.
                    List<Long> filterAttachIds = getInvoiceAttachList(filterArray);
                    List<Long> importAttachIds = getInvoiceAttachList(importArray);
                    if (!CollectionUtils.isEmpty(filterAttachIds)) {
                        attachIds.removeAll(filterAttachIds);
                    }
                    if (!CollectionUtils.isEmpty(importAttachIds)) {
                        attachIds.addAll(importAttachIds);
                    }

                }
                if (!CollectionUtils.isEmpty(attachIds)) {
                    // The Long set is serialized and parsed back into a JSONArray so that
                    // getAttachList, which takes a JSONArray, can be reused.
                    String attachIdsStr = SerializationUtils.toJsonString(attachIds);
                    JSONArray importAttachIds = JSONArray.parseArray(attachIdsStr);
                    JSONArray importAttach = getAttachList(importAttachIds);
                    pageCache.put("importAttach", SerializationUtils.toJsonString(importAttach));
                }
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                // The verify list gets the raw verification objects (importArray), not the
                // converted ones kept in the page cache.
                Map<String, Object> customParams = this.getCustomParams();
                customParams.put("filterInvoice", filterArray);
                customParams.put("importInvoice", importArray);
                showParameter.setCustomParams(customParams);
                showParameter.setFormId("rim_h5_inv_verify_list");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);


                // Closing the verify list calls back into this plugin under this.type, which leads
                // to closedCallBack with the list's return value.
                CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);
            }
        } else {// pc端
            logger.info("推送单据pc端{}", fpzsPageId);
            // Without multiTenant, the PC page fpzsPageId must still be open in the current
            // session; a closed page aborts with a notice and nothing is pushed.
            if (StringUtils.isEmpty(multiTenant)) {
                IFormView formView = SessionManager.getCurrent().getView(fpzsPageId);
                if (formView == null) {
                    plugin.getView().showTipNotification(
                            ResManager.loadKDString("推送失败：PC端页面已经关闭", "PushPcOperateService_18",
                                    "imc-rim-formplugin"), 2000);
                    return;
                }
            }
            // Only null is rejected here; an empty linkKey passes this check.
            if (linkKey != null) {
                JSONObject returnData = ResultContant.createSuccessJSONObject();
                returnData.put("resource", "rim");
                JSONObject data = new JSONObject();
                if (!CollectionUtils.isEmpty(invoiceObj)) {
                    // Only the invoice id keys are sent on this path, not converted invoice
                    // details; attachIds is the raw array and may be null.
                    data.put("invoiceData", invoiceObj.keySet());
                }
                data.put("attachIds", attachObj);
                returnData.put("data", data);
                if (StringUtils.isNotEmpty(multiTenant)) {
                    // isClose is false, so the view stays open unless a callback URL or openType
                    // "2" is configured.
                    pushData(pushType, linkKey, returnData, false);
                } else {
                    if ("0".equals(RimConfigUtils.getConfig("rim_fpzs", "enablesocket"))) {
                        // With enablesocket set to "0", the data is cached under the bare linkKey,
                        // unlike the "rim_push:" prefix that poll uses in pushData.
                        CacheHelper.put(linkKey, returnData.toJSONString(), 120);
                    } else {
                        MsgSendFactory.getSender().send(linkKey, returnData.toJSONString());
                    }
                }

                plugin.getView().showSuccessNotification(
                        ResManager.loadKDString("推送成功", "PushPcOperateService_19",
                                "imc-rim-formplugin"), 2000);
                clearCache();
            } else {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("推送失败", "PushPcOperateService_20",
                                "imc-rim-formplugin"), 2000);
            }
        }
    }


    /**
     * Convenience overload for the mobile paths, which close the view after pushing.
     */
    private void pushData(String pushType, String linkKey, JSONObject returnData) {
        pushData(pushType, linkKey, returnData, true);
    }

    /**
     * 根据参数判断是socket推送还是returnData
     */
    private void pushData(String pushType, String linkKey, JSONObject returnData, boolean isClose) {
        logger.info("移动端推送{},{}", pushType, linkKey);

        if (!StringUtils.isEmpty(linkKey) && "socket".equals(pushType)) {
            FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
            MsgSendFactory.getSender().send(linkKey, returnData.toJSONString());
        } else if (!StringUtils.isEmpty(linkKey) && "poll".equals(pushType)) {
            FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
            // Poll clients read the data under "rim_push:" plus linkKey, kept by CacheHelper with
            // the value 120.
            CacheHelper.put("rim_push:" + linkKey, returnData.toJSONString(), 120);
        } else if (!StringUtils.isEmpty(linkKey) && "custom".equals(pushType)) {
            FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
            OpenCloseCallBackUrlUtils.pushDataToCustom(plugin, "custom_push", linkKey, returnData.toJSONString());
        } else {
            plugin.getView().returnDataToParent(returnData);
        }
        // After the push, a non-empty closedCallBackUrl or openType "2" opens the callback URL
        // instead of closing; isClose only matters when neither is set.
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String closedCallBackUrl = (String) customParam.get("closedCallBackUrl");
        if (StringUtils.isNotEmpty(closedCallBackUrl) || "2".equals(customParam.get("openType"))) {
            OpenCloseCallBackUrlUtils.openCloseCallBackUrl(plugin, "custom_open_url", customParam);
        } else if (isClose) {
            plugin.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the return value "import" triggers the push; any other value, or null, does nothing
        // and leaves the page cache and selection caches as they are.
        String data = (String) closedCallBackEvent.getReturnData();
        if ("import".equals(data)) {
            IPageCache pageCache = plugin.getPageCache();
            // These keys were written by operate's verify-list branch; a missing key gives an
            // empty array, so a push can carry no invoices or no attachments.
            String invoiceJson = pageCache.get("importInvoice");
            String attachJson = pageCache.get("importAttach");
            JSONObject returnData = new JSONObject();
            JSONArray attachArray = new JSONArray();
            if (!StringUtils.isEmpty(attachJson)) {
                attachArray = JSONArray.parseArray(attachJson);
            }

            Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
            FpzsMainService.getRimUser(customParam);
            JSONArray invoiceArray = new JSONArray();
            if (!StringUtils.isEmpty(invoiceJson)) {
                invoiceArray = JSONArray.parseArray(invoiceJson);
            }
            returnData.put("invoiceData", invoiceArray);
            returnData.put("attachData", attachArray);
            String pushType = (String) customParam.get("pushType");
            // linkKey comes only from the custom parameters here, while operate prefers the value
            // in the form show parameter.
            String linkKey = (String) customParam.get("linkKey");
            InvoiceLog.insertExpenseLog(ResManager.loadKDString("发票助手H5导入单据", "PushPcOperateService_21",
                            "imc-rim-formplugin"),
                    String.valueOf(customParam.get("billId")),
                    String.valueOf(customParam.get("billNo")),
                    returnData.toJSONString());
            // Pushed with isClose true, so the view closes unless a callback URL or openType "2"
            // applies.
            pushData(pushType, linkKey, returnData);
            clearCache();
        }
    }


    /**
     * 保存发票信息
     *
     * @param orderedImportArray
     * @param importAttachArray
     */
    private void saveFpyExpense(JSONArray orderedImportArray, JSONArray importAttachArray) {
        // Builds an ExpenseDTO from the custom parameters and the converted invoices, saves it,
        // then rewrites the count, total, status and modify time on the rim_expense_manage header.
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String expenseId = String.valueOf(customParam.get("billId"));
        String entityId = String.valueOf(customParam.get("entityId"));

        // With no invoices nothing is saved at all, even when attachments were given.
        if (orderedImportArray == null || orderedImportArray.size() <= 0) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("没有可导入的合规发票",
                    "PushPcOperateService_22", "imc-rim-formplugin"));
            return;
        }
        if (StringUtils.isEmpty(expenseId)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("找不到报销单id",
                    "PushPcOperateService_23", "imc-rim-formplugin"));
            return;
        }
        logger.info("保存发票信息到苍穹本地单据:{}", orderedImportArray);
        ExpenseService expenseService = new ExpenseService();
        ExpenseDTO expenseDTO = new ExpenseDTO();
        String expenseNum = (String) customParam.get("billNo");
        expenseDTO.setExpenseId(expenseId);
        expenseDTO.setExpenseNum(expenseNum);
        expenseDTO.setEntityId(entityId);
        expenseDTO.setReimbursingId((String) customParam.get("rim_user"));
        expenseDTO.setBillUser((String) customParam.get("bill_user"));
        // transDecimal converts orgId to a BigDecimal first, then longValue truncates any
        // fraction.
        expenseDTO.setOrgId(BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue());
        expenseDTO.setExpenseType((String) customParam.get("billType"));
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<>(8);
        List<ExpenseAttachDTO> attachList = new ArrayList<>(8);
        // The total skips null amounts, while the count still includes those invoices; amounts
        // 100.00, null and 50.50 give a total of 150.50 and invoice_num 3.
        BigDecimal expenseAmount = BigDecimal.ZERO;
        if (importAttachArray != null && importAttachArray.size() > 0) {
            for (int j = 0; j < importAttachArray.size(); j++) {
                JSONObject attach = importAttachArray.getJSONObject(j);
                ExpenseAttachDTO expenseAttachDTO = new ExpenseAttachDTO();
                expenseAttachDTO.setAttachId(attach.getString("attachId"));
                expenseAttachDTO.setAttachName(attach.getString("attachName"));
                expenseAttachDTO.setAttachNo(attach.getString("attachNo"));
                expenseAttachDTO.setSerialNo(attach.getString("serialNo"));
                expenseAttachDTO.setAttachRemark(attach.getString("remark"));
                expenseAttachDTO.setAttachType(attach.getString("attachType"));
                expenseAttachDTO.setAttachUrl(attach.getString("attachUrl"));
                attachList.add(expenseAttachDTO);
            }
        }
        for (int i = 0; i < orderedImportArray.size(); i++) {
            JSONObject orderedInvoice = orderedImportArray.getJSONObject(i);
            ExpenseInvoiceDTO expenseInvoiceDTO = new ExpenseInvoiceDTO();
            expenseInvoiceDTO.setSerialNo(orderedInvoice.getString("serialNo"));
            expenseInvoiceDTO.setExpenseAmount(orderedInvoice.getBigDecimal("totalAmount"));
            if (orderedInvoice.getBigDecimal("totalAmount") != null) {
                expenseAmount = expenseAmount.add(orderedInvoice.getBigDecimal("totalAmount"));
            }
            expenseInvoiceDTO.setDeductionFlag(orderedInvoice.getString("deductionFlag"));
            expenseInvoiceDTO.setDeductionPurpose(orderedInvoice.getString("deductionPurpose"));
            expenseInvoiceDTO.setOrgId(orderedInvoice.getLong("org"));
            expenseInvoiceDTO.setOriginalState(orderedInvoice.getString("originalState"));
            expenseInvoiceDTO.setRemark(orderedInvoice.getString("remark"));
            invoiceList.add(expenseInvoiceDTO);
        }
        expenseDTO.setInvoiceList(invoiceList);
        // The attachment list is only set when at least one attachment exists.
        if (attachList.size() > 0) {
            expenseDTO.setAttachDTOList(attachList);
        }
        //设置报销单状态最后一步
        expenseDTO.setStatus("30");
        // The service save happens first; if the header lookup below fails, only the amount update
        // is skipped and the saved data remains.
        expenseService.save(expenseDTO);

        //手动更新报销单本次报销金额
        QFilter expenseFilter = new QFilter("id", "=", BigDecimalUtil.transDecimal(expenseId).longValue());
        // The header is loaded by the numeric value of expenseId, which transDecimal parses from
        // the string.
        DynamicObject expenseObj = BusinessDataServiceHelper.loadSingle("rim_expense_manage", "id, invoice_num, invoice_total_amount, billstatus, modifytime", expenseFilter.toArray());
        if (expenseObj == null) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到报销单:%1$s", "PushPcOperateService_16",
                    "imc-rim-formplugin"), expenseId));
            return;
        }
        // invoice_num is the number of invoice DTOs built, and billstatus is set to "B" along with
        // the current time.
        expenseObj.set("invoice_num", invoiceList.size());
        expenseObj.set("invoice_total_amount", expenseAmount);
        expenseObj.set("billstatus", "B");
        expenseObj.set("modifytime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{expenseObj});
    }

    private List<Long> getInvoiceAttachList(JSONArray invoiceArray) {
        // Returns null for an empty input rather than an empty list; both callers check with
        // CollectionUtils.isEmpty before using the result.
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return null;
        }
        List<Long> attachIds = new ArrayList<>(16);
        for (int n = 0; n < invoiceArray.size(); n++) {
            // Null or empty entries are skipped, and only entries with a non-empty "serial_no"
            // (the verification field name, not the converted serialNo) are looked up.
            if (ObjectUtils.isEmpty(invoiceArray.get(n))) {
                continue;
            }

            String serial_no = invoiceArray.getJSONObject(n).getString("serial_no");
            if (!StringUtils.isEmpty(serial_no)) {
                // Runs one query per invoice against rim_attach_relation with relation_type "3";
                // duplicate attachment ids can appear, and the caller absorbs them into a set.
                QFilter attachFilter = new QFilter("relation_type",
                        "=", "3")
                        .and("relation_id", "=", serial_no);
                DynamicObjectCollection invoiceAttaches = QueryServiceHelper.query("rim_attach_relation",
                        "attach_id", attachFilter.toArray());
                if (!invoiceAttaches.isEmpty()) {
                    for (DynamicObject dynamicObject : invoiceAttaches) {
                        if (ObjectUtils.isEmpty(dynamicObject)) {
                            continue;
                        }
                        attachIds.add(dynamicObject.getLong("attach_id"));
                    }
                }
            }
        }
        return attachIds;
    }

    /**
     * 查询附件信息
     *
     * @param attachObj
     * @return
     */
    private JSONArray getAttachList(JSONArray attachObj) {
        // A null or empty input returns an empty array without any queries and without calling
        // addFpzsAttach.
        JSONArray attachCacheArray = new JSONArray();
        if (attachObj != null && !attachObj.isEmpty()) {
            List<Long> attachIds = new ArrayList<>(attachObj.size());
            List<String> attachidStringList = new ArrayList<>(attachObj.size());
            for (int i = 0; i < attachObj.size(); i++) {
                // Each id is kept twice: as a Long to match rim_attach.id and as a String to match
                // rim_attach_relation.attach_id.
                attachIds.add(attachObj.getLong(i));
                attachidStringList.add(attachObj.getString(i));
            }
            QFilter idFilter = new QFilter("id", "in", attachIds);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_attach",
                    "", new QFilter[]{idFilter});
            QFilter attachIdFilter = new QFilter("attach_id", "in", attachidStringList);
            DynamicObjectCollection relationCollection = QueryServiceHelper.query("rim_attach_relation",
                    "attach_id,expense_id,relation_id", new QFilter[]{attachIdFilter});

            // Keyed by the attachment id as a string. When one attachment has several relations
            // with a non-empty relation_id, the last one returned wins.
            Map<String, String> serialMap = new HashMap<>(attachIds.size());
            for (DynamicObject relation : relationCollection) {
                String serialNo = relation.getString("relation_id");
                if (StringUtils.isNotEmpty(serialNo)) {
                    serialMap.put(relation.getString("attach_id"), serialNo);
                }
            }
            // The output follows the order rim_attach returns, not the input order, and ids with
            // no rim_attach row are left out.
            for (DynamicObject att : collection) {
                JSONObject dataJson = new JSONObject();
                // String.valueOf makes the id match the string keys of serialMap; an attachment
                // with no relation gets a null serialNo.
                String id = String.valueOf(att.get("id"));
                dataJson.put("serialNo", serialMap.get(id));
                dataJson.put("attachId", id);
                dataJson.put("attachUrl", att.get("attach_url"));
                dataJson.put("attachType", att.get("attach_type"));
                dataJson.put("attachNo", att.get("attach_no"));
                dataJson.put("attachName", att.get("attach_name"));
                dataJson.put("originalName", att.get("original_name"));
                dataJson.put("remark", att.get("remark"));
                dataJson.put("attachSize", att.get("size"));
                // create_time is formatted as "yyyy-MM-dd HH:mm:ss" text for the JSON payload.
                dataJson.put("createTime", DateUtils.format(att.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                attachCacheArray.add(dataJson);
            }
            Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
            String billId = (String) customParam.get("billId");
            String entityId = (String) customParam.get("entityId");
            String resource = (String) customParam.get("resource");
            AttachQueryService attachQueryService = new AttachQueryService();
            // The finished array is passed to addFpzsAttach together with the bill id, entity id
            // and resource from the custom parameters, and the same array is then returned.
            attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);
        }
        return attachCacheArray;
    }
}
