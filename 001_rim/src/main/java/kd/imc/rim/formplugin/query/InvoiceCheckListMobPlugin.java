/*
 * Shows invoices fetched from the WeChat card package as a mobile card-entry list and hands the
 * chosen ones back to the calling page. On creation it takes one of three payloads from the show
 * parameters: ready invoice ids, raw WeChat JSON, or card data for batch checking. Checked
 * invoices become ids in this page's cache under "invoiceIds", and the entry is reloaded from
 * them; failed checks are added as error rows. Pressing bar_push reads those ids and the cached
 * attachment ids, looks up amounts and currencies, and then either merges them into the shared
 * cache keyed by the index page id or returns them to the parent. Clicking a row opens a floating
 * detail form whose close result is passed back up.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.service.WechatCardService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 微信卡包获取发票后悬浮窗展示列表信息
 */
public class InvoiceCheckListMobPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvoiceCheckListMobPlugin.class);

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Suffix added to an index page id to form the shared-cache key that holds the selected
     * invoices as a JSON object of invoice id to amount.
     */
    public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";

    /**
     * Suffix for the shared-cache key that holds the selected attachment ids as a JSON array.
     */
    public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";

    /**
     * Suffix for the shared-cache key that holds a JSON object of invoice id to currency id.
     */
    public static final String CACHE_SELECTED_CURRENCY = "cache_selected_currency";

    /**
     * Lifetime passed to CacheHelper.put for the currency, attachment and refresh entries; the
     * invoice entry passes the same value as a literal.
     */
    private static int timeOut = 7200;

    @Override
    public void registerListener(EventObject e) {
        // Row clicks on the entry go to entryRowClick, and clicks on bar_push go to click.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);
        addClickListeners("bar_push");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取传入的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no parameters the list stays empty and nothing is cached.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        String ids = (String) customParams.get("data");
        String backdata = (String) customParams.get("backdata");
        // 微信卡包复诊新版查验接口
        String cardData = (String) customParams.get("cardData");

        String access_token = (String) customParams.get("access_token");
        // 移除参数保证缓存大小，其他参数保留给其他方法使用
        customParams.remove("data");
        customParams.remove("backdata");
        customParams.remove("cardData");

        // Only the first non-blank payload is handled, checked in the order ids, backdata,
        // cardData.
        if (StringUtils.isNotBlank(ids)) {
            // 微信卡包：原接口，接口查验返回的发票ID
            logger.info("入参数据，[{}]", customParams);
            // The ids are appended to any ids already cached, and the entry is then rebuilt from
            // the whole list.
            setIdsToPageCache(ids);
            fillEntryEntity();
        } else if (StringUtils.isNotBlank(backdata)) {
            // 微信卡包：原接口，微信返回的JSON
            logger.info("入参数据，[{}]", customParams);
            String mainPageId = (String) customParams.get("indexPageId");
            JSONObject invoiceList = new JSONObject();
            try {
                invoiceList = WechatCardService.getInstance().getInvoiceJSON(backdata, mainPageId, access_token, customParams);
            } catch (Exception exception) {
                logger.error("获取发票信息失败：", exception);
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("获取微信票夹数据失败：%1$s", "InvoiceCheckListMobPlugin_6", "imc-rim-formplugin", new Object[0]), exception.getMessage()));
                // On failure the form stays open with an empty list and only a tip is shown.
                return;
            }
            checkWechatInvoice(invoiceList, mainPageId);
        } else if (StringUtils.isNotBlank(cardData)) {
            // 微信卡包：复诊新版查验接口
            String indexPageId = (String) customParams.get("indexPageId");
            JSONArray item_list = JSONArray.parseArray(cardData);
            JSONObject invoiceList = WechatCardService.getInstance().convertCheckInfoBatch(item_list, indexPageId, customParams);
            checkWechatInvoice(invoiceList, indexPageId);
        }
    }

    //查验微信中票夹获取的发票信息，展示/关闭前端页面
    private void checkWechatInvoice(JSONObject invoiceList, String mainPageId) {
        // The service result is expected to carry "success" and "fail" arrays; if both are absent
        // or empty, the else branch cancels and closes the form.
        JSONArray success = invoiceList.getJSONArray("success");
        JSONArray fail = invoiceList.getJSONArray("fail");
        if ((success != null && !success.isEmpty()) || (fail != null && !fail.isEmpty())) {
            if (success != null && !success.isEmpty()) {
                // Each success item contributes its mainId, e.g. [{mainId:11},{mainId:12}] gives
                // "11,12".
                String newIds = success.toJavaList(JSONObject.class).stream()
                        .map(v -> v.getLong("mainId").toString()).collect(Collectors.joining(","));
                logger.info("查验通过的发票id，[{}]", newIds);
                setIdsToPageCache(newIds);
                // fillEntryEntity deletes all entry rows before loading, so successes must be
                // filled before the failed rows are appended below, or those rows would be wiped.
                fillEntryEntity();
            }
            if (fail != null && !fail.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                logger.info("查验未通过发票信息，[{}]", fail.toJSONString());
                //把失败列表插入分录
                int[] rows = getModel().batchCreateNewEntryRow(ENTRYENTITY, fail.size());
                for (int i = 0; i < fail.size(); i++) {
                    JSONObject failJSON = fail.getJSONObject(i);
                    // Error text has the form "[errcode]description"; anything over 25 characters
                    // is cut to the first 25 plus "...", so a 30-character text shows 28
                    // characters.
                    String errorInfo = "[" + failJSON.getString("errcode") + "]" + failJSON.getString("description");
                    if (StringUtils.isNotBlank(errorInfo) && errorInfo.length() > 25) {
                        errorInfo = errorInfo.substring(0, 25) + "...";
                    }
                    getModel().setValue("error_info", errorInfo, rows[i]);

                    // The date arrives as yyyyMMdd and is shown as yyyy-MM-dd.
                    Date invoice_date = DateUtils.stringToDate(failJSON.getString("invoice_date"), "yyyyMMdd");
                    getModel().setValue("invoice_date", format.format(invoice_date), rows[i]);
                    getModel().setValue("buyer_name", failJSON.get("buyer_name"), rows[i]);
                    getModel().setValue("saler_name", failJSON.get("saler_name"), rows[i]);
                    getModel().setValue("total_amount", failJSON.get("total_amount"), rows[i]);
                    CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
                    // Failed rows show the error panels and hide the detail panels;
                    // fillEntryEntity does the reverse for loaded rows.
                    cardEntry.setChildVisible(true, rows[i], "error_tips_flex", "error_tips_flex1");
                    cardEntry.setChildVisible(false, rows[i], "cardentryflexpanelap21", "payer_party_name", "place", "exit", "remark", "tax_authority_name",
                            "cardentryflexpanelap3");
                    //把行号存入到分录中，方便查询详情
                    failJSON.put("row", rows[i]);
                }
            }
        } else {
            // 获取全部验证失败，关闭前端页面
            this.getView().showTipNotification(
                    ResManager.loadKDString("获取发票信息失败", "InvoiceCheckListMobPlugin_7", "imc-rim-formplugin", new Object[0]));
            // The parent receives "cancel", the same value closedCallBack forwards when a child
            // closes with it.
            this.getView().returnDataToParent("cancel");
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only bar_push is handled; other clicks are ignored.
        if (StringUtils.equals("bar_push", key)) {
            //放入选中的发票
            List<Long> attachIds = Lists.newArrayList();
            String pageId = (String) this.getView().getFormShowParameter().getCustomParams().get("indexPageId");
            // Attachments are read from the shared cache of the index page, where fillEntryEntity
            // and the detail form put them, not from this page's cache.
            String attachCacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            if (StringUtils.isNotBlank(attachCacheStr)) {
                JSONArray attachObj = JSONArray.parseArray(attachCacheStr);
                attachIds.addAll(attachObj.toJavaList(Long.class));
            }
            //根据id查询发票金额
            List<Long> invoiceIdsList = getIdsFromPageCache();
            // With neither invoices nor attachments selected, the form returns "cancel" instead of
            // an empty selection.
            if (invoiceIdsList.isEmpty() && attachIds.isEmpty()) {
                this.getView().returnDataToParent("cancel");
                this.getView().close();
                return;
            }
            // Repeated ids in the page cache collapse here into one map entry each.
            Map<Long, BigDecimal> invoiceIds = getInvoiceMapByMainId(invoiceIdsList);

            Map<Long, Long> currencyIds = getCurrencyMapByMainId(invoiceIdsList);

            //pc端兼容手机取消参数
            // 点击确定后放入前端缓存
            String minpageId = MobileIndexMinUtils.mobileIndex(getView());
            // A non-null result takes the cache path. The selection is merged into the shared
            // cache, the "push_pc" operation runs with this plugin, and the three selection
            // entries are then removed, so they exist only for that operation.
            if (minpageId != null) {
                // This path reads the index page id from FpzsMainService.getCustomParam for this
                // page, not from the show parameters.
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String indexPageId = (String) params.get("indexPageId");
                addSelected(indexPageId, invoiceIds, attachIds, currencyIds);
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
                CacheHelper.remove(indexPageId + CACHE_SELECTED_INVOICE);
                CacheHelper.remove(indexPageId + CACHE_SELECTED_ATTACH);
                CacheHelper.remove(indexPageId + CACHE_SELECTED_CURRENCY);
            } else {
                // Otherwise the parent receives a map with the keys invoiceIds, attachIds and
                // currencyIds, and this form closes.
                Map<String, Object> customParams = new HashMap<>(2);
                customParams.put("invoiceIds", invoiceIds);
                customParams.put("attachIds", attachIds);
                customParams.put("currencyIds", currencyIds);
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //微信我的票夹弹框直接点取消按钮，关闭微信的弹框用
        if ("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())) {
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        }
    }

    public Map<String, Object> getCustomParams() {
        // The map built on the next line is replaced by the one FpzsMainService returns for this
        // page id. That map gets an org_id entry holding the orgId value, which is null if orgId
        // is absent.
        String pageId = this.getView().getPageId();
        Map<String, Object> params = new HashMap<>(8);
        params = FpzsMainService.getCustomParam(pageId);
        params.put("org_id", params.get("orgId"));
        return params;
    }

    /**
     * 添加到已选发票
     *
     * @param pageId         父页面id
     * @param invoiceIds     子页面发票信息
     * @param attachIds      附件id
     * @param currencyIds    发票id对应的币别id
     */
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds, Map<Long, Long> currencyIds) {
        // Merges the currencies into the cached JSON object, where new ids are added and existing
        // ids are overwritten. It then delegates to the three-argument overload. Currencies alone
        // never trigger a refresh, because only invoices or attachments set the flag.
        logger.info("添加已选发票{},{},{},{}", pageId, invoiceIds, attachIds, currencyIds);
        //币别缓存
        if (!CollectionUtils.isEmpty(currencyIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_CURRENCY);
            JSONObject array = new JSONObject();
            if (!StringUtils.isEmpty(cacheStr)) {
                array = JSONObject.parseObject(cacheStr);
            }
            for (Map.Entry<Long, Long> entry : currencyIds.entrySet()) {
                // JSON keys are strings, so invoice 101 is stored under "101".
                array.put(entry.getKey().toString(), entry.getValue());
            }
            CacheHelper.put(pageId + CACHE_SELECTED_CURRENCY, array.toJSONString(), timeOut);
        }

        addSelected(pageId, invoiceIds, attachIds);
    }

    /**
     * 添加到已选发票
     *
     * @param pageId         父页面id
     * @param invoiceIds     子页面发票信息
     * @param attachIds      附件id
     */
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
        // 发票是否存在操作变更 1、有新发票或者附件刷新发票列表界面 2、选中或者删除附件刷新轻流
        Boolean refresh = Boolean.FALSE;
        // 缓存发票id
        if (!CollectionUtils.isEmpty(invoiceIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
            // The ordered JSONObject, and Feature.OrderedField when re-parsing, keep insertion
            // order across cache round trips. New ids are appended at the end, and an id that is
            // already present only has its amount replaced.
            JSONObject array = new JSONObject(true);
            if (!StringUtils.isEmpty(cacheStr)) {
                array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            }
            for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                array.put(entry.getKey().toString(), entry.getValue());
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), 7200);
            logger.info("已选发票缓存结果：{}", array);
            refresh = Boolean.TRUE;
        }

        if (!CollectionUtils.isEmpty(attachIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            // The new attachments come first, then the cached ones that are not yet present: new
            // [5,6] with cached [6,7] is stored as [5,6,7].
            Set<Long> attachSet = new LinkedHashSet<>(attachIds);
            if (!StringUtils.isEmpty(cacheStr)) {
                JSONArray array = JSONArray.parseArray(cacheStr);
                for (int i = 0; i < array.size(); i++) {
                    attachSet.add(array.getLong(i));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            refresh = Boolean.TRUE;
        }

        // Any change to invoices or attachments sets the page's "refresh" flag to "1". A "refresh"
        // message is also sent on channel "mob"+pageId, unless the page's pushType entry is
        // "poll"; in that case only the flag is written.
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send("mob" + pageId, "refresh");
            }
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int currentRow = evt.getRow();
        // Only rows added by checkWechatInvoice for failed checks have error_info set.
        String errorStr = (String) getModel().getValue("error_info", currentRow);
        if (StringUtils.isNotBlank(errorStr)) {
            //查验未通过的详情不跳转页面
            this.getView().showTipNotification(
                    ResManager.loadKDString("微信卡包获取的查验不通过发票，无法查看详情页面", "InvoiceCheckListMobPlugin_8", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // A per-user cache key acts as a throttle. It is written only after the checks below pass,
        // with lifetime 3, and clicks arriving while it exists are ignored.
        if (!StringUtils.isBlank(CacheHelper.get("InvoiceSelectedRowClick" + RequestContext.get().getUserId()))) {
            //防止频繁点击页面
            return;
        }
        if (CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRYENTITY))) {
            return;
        }
        CacheHelper.put("InvoiceSelectedRowClick" + RequestContext.get().getUserId(), "1", 3);
        Map<String, Object> value = new HashMap<>(2);
        value.put("row", currentRow);
        // The clicked row's id is passed as mainIds, a single invoice id string.
        DynamicObject dynamicObject = (DynamicObject) getModel().getEntryEntity(ENTRYENTITY).get(currentRow);
        value.put("mainIds", dynamicObject.getString("id"));
        // 设置传递值

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 索引页面ID ，付款页面生成对应的缓存
        String indexPageId = (String) customParams.get("indexPageId");
        // 前端缓存中已选的
        List<Long> attachIds = (List<Long>) customParams.get("attachIds");
        if (attachIds == null) {
            attachIds = Lists.newArrayList();
        }
        value.put("indexPageId", indexPageId);
        value.put("attachIds", attachIds);
        // 设置附件刷新页面上的已选信息
        boolean freshAttachNum = true;
        value.put("freshAttachNum", freshAttachNum);
        // These two values are field names, not data: the detail form is told which fields to use
        // for the attachment count and ids.
        value.put("inv_attach_cnt", "inv_attach_cnt");
        value.put("attach_ids", "attach_ids");
        // The detail form opens read-only, with editing and deleting off, while adding attachments
        // stays allowed.
        boolean allowEdit = false;
        boolean addAttach = true;
        value.put("allowEdit", allowEdit);
        value.put("allowDel", allowEdit);
        value.put("addAttach", addAttach);
        value.put("relationType", "3");//代表微信查验列表
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("rim_h5_inv_update");
        // The close result of the detail form comes back to closedCallBack under the key
        // "wx_check_detail".
        showParameter.setCloseCallBack(new CloseCallBack(this, "wx_check_detail"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // 设置常用参数
        H5PluginService.setCommonParam(value, this.getView().getFormShowParameter().getCustomParams());

        FpzsAnonymousUserService.addEventCode(value, this.getView().getPageId());
        showParameter.setCustomParams(value);
        this.getView().showForm(showParameter);
    }

    // 填充分录
    private void fillEntryEntity() {
        // Every call rebuilds the entry from scratch. Because the cached id list only grows, every
        // call loads all invoices checked so far, not just the newest ones.
        getModel().deleteEntryData(ENTRYENTITY);
        List<Long> ids = getIdsFromPageCache();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // 加载分录信息
        String pageId = (String) getView().getFormShowParameter().getCustomParams().get("indexPageId");
        List<QFilter> filterList = new ArrayList<>(1);
        // Only records whose delete field equals "1" and whose id is in the cached list are
        // loaded; unmatched ids simply produce no row.
        QFilter idsFilter = new QFilter("delete", "=", "1").and("id", "in", ids);
        filterList.add(idsFilter);
        H5InvoiceListService h5InvoiceListService =
                new H5InvoiceListService(this, ENTRYENTITY, "");
        h5InvoiceListService.loadList(filterList, null);
        int successRowCount = getModel().getEntryRowCount(ENTRYENTITY);
        //默认就选中
        for (int i = 0; i < successRowCount; i++) {
            CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
            cardEntry.setChildVisible(false, i, "error_tips_flex", "error_tips_flex1");
            Object attachIds = getModel().getValue("attach_ids", i);
            if (!ObjectUtils.isEmpty(attachIds)) {
                String attachIdsStr = String.valueOf(attachIds);
                List<Long> attachIdList = Arrays.stream(kd.bos.dataentity.utils.StringUtils.split(attachIdsStr, ",")).map(invAttachId -> Long.valueOf(invAttachId)).collect(Collectors.toList());
                AbstractOperateService.addSelected(pageId, null, attachIdList);
            }
        }
    }

    //获取分录id缓存
    private List<Long> getIdsFromPageCache() {
        List<Long> ids = Lists.newArrayList();
        // The ids are kept as one comma-separated string; blank segments are skipped, and a
        // missing value gives an empty mutable list that callers may append to.
        String cacheValue = this.getPageCache().get("invoiceIds");
        if (StringUtils.isNotBlank(cacheValue)) {
            ids = Arrays.stream(cacheValue.split(",")).filter(v -> StringUtils.isNotBlank(v)).map(v -> Long.parseLong(v)).collect(Collectors.toList());
        }
        return ids;
    }

    //发票id存入缓存
    private void setIdsToPageCache(String newIds) {
        // New ids are appended without removing duplicates: "11,12" followed by "12,13" is stored
        // as "11,12,12,13".
        List<Long> newIdList = Arrays.stream(newIds.split(",")).filter(v -> StringUtils.isNotBlank(v)).map(v -> Long.parseLong(v)).collect(Collectors.toList());
        List<Long> ids = getIdsFromPageCache();
        ids.addAll(newIdList);
        String idList = ids.stream().map(v -> v.toString()).collect(Collectors.joining(","));
        this.getPageCache().put("invoiceIds", idList);
    }

    //根据发票id查询金额
    private Map<Long, BigDecimal> getInvoiceMapByMainId(List<Long> mainIds) {
        // A LinkedHashMap keeps the order of the ids. Each id is read with its own query; null and
        // negative ids are skipped, id 0 passes, and ids with no record are left out.
        Map<Long, BigDecimal> invoiceMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(mainIds)) {
            return invoiceMap;
        }
        for (Long id : mainIds) {
            if (id != null && id >= 0) {
                QFilter idFilter = new QFilter("id", "=", id);
                DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", "id,total_amount", idFilter.toArray());
                if (ObjectUtils.isEmpty(mainObject)) {
                    continue;
                }
                Long mainId = mainObject.getLong("id");
                BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
                invoiceMap.put(mainId, totalAmount);
            }
        }
        return invoiceMap;
    }

    //根据发票id查询币别
    private Map<Long, Long> getCurrencyMapByMainId(List<Long> mainIds) {
        Map<Long, Long> currencyMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(mainIds)) {
            return currencyMap;
        }
        // All currencies are fetched in one "in" query. The result is a HashMap, so its order does
        // not follow the ids, and ids with no record are absent.
        QFilter idFilter = new QFilter("id", "in", mainIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice"
                , "id,currencyid", idFilter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            return currencyMap;
        }
        for (DynamicObject mainObject : collection) {
            Long mainId = mainObject.getLong("id");
            // The currencyid value is converted to a primitive long by DynamicObjectUtil before it
            // is stored.
            long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("currencyid"));
            currencyMap.put(mainId, currencyId);
        }
        return currencyMap;
    }

}
