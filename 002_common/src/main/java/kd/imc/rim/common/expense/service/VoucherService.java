/*
 * Keeps the rim_vouch_relation rows that tie a voucher (vouchid, vouch_no, resource, account date
 * and time) to reimbursement bills and to invoice serial numbers. When
 * ExpenseService.dealReimEntry() allows it, the same voucher fields are mirrored into the
 * reimvouchrelation entry of rim_invoice. The public save, cover and delete methods turn their map
 * argument into JSON and validate it. They then write or remove relation rows, refresh the invoice
 * main records and entry rows, and notify the extension service and the expense log. A bill's
 * serial numbers are found through rim_expense_relation, so calls made for a bill also touch the
 * invoices behind it. deleteVouchAndInvoiceMain recomputes reimbursement status and bill numbers
 * on rim_invoice and rim_invoice_uncheck, then drops the voucher links of invoices left at status
 * 1.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证服务类
 */
public class VoucherService {
    private static Log LOGGER = LogFactory.getLog(VoucherService.class);

    /**
     * Written to bill_type on relation rows whose billid is a reimbursement bill ID (see
     * getVouchAddParam and saveVoucherContent).
     */
    private static final String OPERATE_TYPE_SAVE = "1";
    /**
     * Written to bill_type on relation rows whose billid is an invoice serial number;
     * saveVoucherCover and deleteVouchBySerialNos filter on it to pick invoice-side links.
     */
    private static final String OPERATE_TYPE_DELETE= "2";

    /**
     * Accepts exactly eight digits read as yyyyMMdd, with month 01–12 and day 01–31; the day is
     * not checked against the month's length, so a 31st in a 30-day month still passes the
     * pattern.
     */
    private static final String ACCOUNT_DATE_REGEX = "^\\d{4}(?:0[1-9]|1[0-2])(?:0[1-9]|[12][0-9]|3[01])$";
    /**
     * Accepts yyyy-MM-dd, a space and a 24-hour time; the hour may have one or two digits (0–23),
     * while minutes and seconds must have two.
     */
    private static final String ACCOUNT_TIME_REGEX = "^\\d{4}-(?:0[1-9]|1[0-2])-(?:0[1-9]|[12][0-9]|3[01]) (?:[01]?[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]$";

    /**
     * 单据API，保存、覆盖凭证
     *
     * @param param expenseId 票据ID
     *              resource 来源
     *              vouchArray {vouchId,vouchNo:凭证信息}
     */

    public String saveVoucherCover(Map<String, Object> param) {
        // Round-tripping the map through a JSON string gives uniform JSONObject access to nested
        // arrays and objects; the same string is later written to the expense log.
        String json = SerializationUtils.toJsonString(param);
        LOGGER.info("凭证覆盖保存:" + json);
        JSONObject paramJson = JSONObject.parseObject(json);
        String expenseId = paramJson.getString("expenseId");
        String resource = paramJson.getString("resource");
        // Both expenseId and resource are mandatory because every relation query below filters on
        // them; a blank value aborts with code 1001 before anything is read or written.
        if (StringUtils.isBlank(expenseId)) {
            LOGGER.error("单据ID为空" + paramJson);
            throw new MsgException("1001", ResManager.loadKDString("单据ID不能为空", "VoucherService_2", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(resource)) {
            LOGGER.error("来源为空" + paramJson);
            throw new MsgException("1001", ResManager.loadKDString("来源不能为空", "VoucherService_3", "imc-rim-common", new Object[0]));
        }
        // A missing or null vouchArray is treated as empty, which turns the call into a pure
        // removal of the bill's current voucher links.
        JSONArray vouchArray = new JSONArray();
        if (paramJson.containsKey("vouchArray") && paramJson.get("vouchArray") != null) {
            vouchArray = paramJson.getJSONArray("vouchArray");
        }
        boolean addFlag = !vouchArray.isEmpty();
        if (!addFlag) {
            LOGGER.info("无新增凭证信息：" + paramJson);
        }
        //票据信息
        JSONArray expenseIdArray = new JSONArray();
        expenseIdArray.add(expenseId);
        // Serial numbers of the invoices tied to this bill through rim_expense_relation; they
        // decide which invoice-side rows are removed and recreated.
        JSONArray serialNoArray = getSerialNosFromExpense(expenseIdArray);
        //单据关联的凭证
        QFilter resourceFilter = new QFilter("resource", "=", resource);
        QFilter billIdFilter = new QFilter("billid", "=", expenseId);
        QFilter billTypeFilter = new QFilter("bill_type", "=", OPERATE_TYPE_SAVE);
        // Only bill-side rows (bill_type "1") of this bill and source are fetched first; their
        // vouchids are then used to find the matching invoice-side rows.
        DynamicObjectCollection vouchRelationCollection = QueryServiceHelper.query("rim_vouch_relation",
                "id,billid, bill_type, vouchid, resource", new QFilter[]{billIdFilter, billTypeFilter, resourceFilter});
        // Nothing stored and nothing to add means there is no work, so no transaction is opened.
        if (CollectionUtils.isEmpty(vouchRelationCollection) && !addFlag) {
            LOGGER.info("单据未关联凭证，并且无新增凭证信息：" + paramJson);
            return null;
        }
        // Invoice-side rows are collected only for vouchers already linked to the bill, so links
        // the invoices hold to other vouchers or sources survive. Example: bill linked to voucher
        // V1, invoices S1 and S2; rows (2,S1,V1) and (2,S2,V1) join the delete list, while a row
        // (2,S1,V9) stays.
        if (!CollectionUtils.isEmpty(vouchRelationCollection) && !serialNoArray.isEmpty()) {
            QFilter serialNOFilter = new QFilter("billid", "in", serialNoArray);
            List<String> vouchIdList = vouchRelationCollection.stream().map(t -> t.getString("vouchid")).collect(Collectors.toList());
            QFilter vouchIdFilter = new QFilter("vouchid", "in", vouchIdList);
            QFilter billIdFilter2 = new QFilter("bill_type", "=", OPERATE_TYPE_DELETE);
            // 查发票关联的凭证
            DynamicObjectCollection vouchRelationInvCollection = QueryServiceHelper.query("rim_vouch_relation",
                    "id, billid, bill_type, vouchid, resource",
                    new QFilter[]{serialNOFilter, vouchIdFilter, billIdFilter2, resourceFilter});
            if (!CollectionUtils.isEmpty(vouchRelationInvCollection)) {
                vouchRelationCollection.addAll(vouchRelationInvCollection);
            }
        }

        // getVouchAddParam yields one bill row plus one row per serial number for each usable
        // voucher.
        List<DynamicObject> addVouchRelationList = new ArrayList<>();
        if (addFlag) {
            addVouchRelationList = getVouchAddParam(expenseId, resource, serialNoArray, vouchArray);
        }
        // Delete and insert run in one new transaction, separate from any caller transaction, so a
        // failure in any later step also rolls back the removal of the old links.
        if (!CollectionUtils.isEmpty(vouchRelationCollection) || !CollectionUtils.isEmpty(addVouchRelationList)) {
            TXHandle h =  TX.requiresNew();
            try {
                if (!CollectionUtils.isEmpty(vouchRelationCollection)) {
                    LOGGER.info("删除单据凭证、发票凭证关联，个数" + vouchRelationCollection.size());
                    // All old links go first so the new set replaces them rather than merging with
                    // them.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_vouch_relation"),
                            vouchRelationCollection.stream().map(t -> t.get("id")).toArray());
                    // 删除发票凭证分录
                    if (ExpenseService.dealReimEntry()) {
                        // Entry cleanup runs once per deleted relation row, each time with that
                        // row's own resource and vouchid, over the bill's serial numbers.
                        for (DynamicObject object : vouchRelationCollection) {
                            deleteInvoiceVouchEntry(serialNoArray, object.getString("resource"), object.getString("vouchid"));
                        }

                    }
                }
                if (!CollectionUtils.isEmpty(addVouchRelationList)) {
                    LOGGER.info("新增单据凭证、发票凭证关联, 个数" + addVouchRelationList.size());
                    SaveServiceHelper.save(addVouchRelationList.toArray(new DynamicObject[0]));
                    // Each vouchArray element is passed together with the bill and its serial
                    // numbers; getVouchAddParam already put resource into that same element, so
                    // entry rows get the same source as the relation rows.
                    if (ExpenseService.dealReimEntry()) {
                        for (Object vouchAdd : vouchArray) {
                            JSONObject paramJsonAdd = new JSONObject();
                            paramJsonAdd.put("expenseIdArray", expenseIdArray);
                            paramJsonAdd.put("serialNoArray", serialNoArray);
                            paramJsonAdd.put("voucherInfo", vouchAdd);
                            saveInvoiceVouchEntry(paramJsonAdd);
                        }
                    }
                }
                // Invoice main records are refreshed through ExpenseService after the relation
                // rows change, and only when the bill has invoices.
                if (!serialNoArray.isEmpty()) {
                    updateInvoiceMain(serialNoArray);
                }
                InvoiceLog.insertExpenseLog("凭证覆盖保存", expenseId, "", json);
            } catch (Throwable e) {
                LOGGER.error("凭证覆盖保存接口异常：" + paramJson);
                h.markRollback();
                throw e;
            } finally {
                if(h != null) {
                    h.close();
                }
            }
        }
        // The method always answers null; callers learn of a failure only through the thrown
        // exception.
        return null;
    }

    /**
     * Builds new relation rows without saving them; elements that are null or lack vouchId or
     * vouchNo are skipped. Example: two valid vouchers and three serial numbers give 2 × (1 + 3) =
     * 8 rows.
     */
    private List<DynamicObject> getVouchAddParam(String expenseId, String resource, JSONArray serialNoArray, JSONArray vouchArray) {
        List<DynamicObject> vouchRelationList = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(vouchArray)) {
            for (int i = 0; i < vouchArray.size(); i++) {
                JSONObject voucherInfo = vouchArray.getJSONObject(i);
                if (voucherInfo != null) {
                    // resource is written into the caller's element so getVouchRelationObj, and
                    // later saveInvoiceVouchEntry, read it from the same object.
                    voucherInfo.put("resource", resource);
                    if (StringUtils.isNotEmpty(voucherInfo.getString("vouchId")) && StringUtils.isNotEmpty(voucherInfo.getString("vouchNo"))) {
                        DynamicObject vouchRelationBillObj = getVouchRelationObj(voucherInfo);
                        vouchRelationBillObj.set("billid", expenseId);
                        vouchRelationBillObj.set("bill_type", OPERATE_TYPE_SAVE);
                        vouchRelationList.add(vouchRelationBillObj);

                        // Each serial number gets its own new row carrying a copy of the voucher
                        // fields; no row object is shared between the bill side and the invoice
                        // side.
                        if (!serialNoArray.isEmpty()) {
                            for (Object serialNo : serialNoArray) {
                                DynamicObject vouchRelationInvoiceObj = getVouchRelationObj(voucherInfo);
                                vouchRelationInvoiceObj.set("billid", serialNo);
                                vouchRelationInvoiceObj.set("bill_type", OPERATE_TYPE_DELETE);
                                vouchRelationList.add(vouchRelationInvoiceObj);
                            }
                        }
                    }
                }
            }
        }
        return vouchRelationList;
    }

    /**
     * Creates a fresh unsaved rim_vouch_relation row from one voucher JSON. account_date becomes
     * the first day of the month of accountDate; account_time is accountTime when it matches the
     * time pattern, else the exact accountDate day, else the current time.
     */
    private DynamicObject getVouchRelationObj(JSONObject voucherInfo) {
        DynamicObject vouchRelationObj = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
        String vouchId = voucherInfo.getString("vouchId");
        String vouchNo = voucherInfo.getString("vouchNo");
        String resource = voucherInfo.getString("resource");
        String accountDateStr = voucherInfo.getString("accountDate");
        String accountTimeStr = voucherInfo.getString("accountTime");
        Date accountDate = null;
        Date accountTime = null;
        if (StringUtils.isNotEmpty(accountDateStr)) {
            // Dashes are removed only when the first dash is not at position 0, so a dashed value
            // such as yyyy-MM-dd becomes yyyyMMdd before the pattern is applied.
            if (accountDateStr.indexOf('-') > 0) {
                accountDateStr = accountDateStr.replace("-", "");
            }
            Pattern pattern = Pattern.compile(ACCOUNT_DATE_REGEX);
            Matcher matcher = pattern.matcher(accountDateStr);
            // A string that fails the pattern leaves accountDate null instead of throwing, so a
            // malformed date only drops the date fields.
            if (matcher.find()) {
                accountDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(accountDateStr, "yyyyMMdd"));
            }
        }
        if (StringUtils.isNotEmpty(accountTimeStr)) {
            try {
                Pattern pattern = Pattern.compile(ACCOUNT_TIME_REGEX);
                Matcher matcher = pattern.matcher(accountTimeStr);
                // Only a string in the ACCOUNT_TIME_REGEX shape is handed to fastjson's getDate;
                // parse failures are swallowed and leave accountTime null.
                if (matcher.find()) {
                    accountTime = voucherInfo.getDate("accountTime");
                }
            } catch (Exception e) {
                //ignore
            }
        }
        // The fallback uses the full yyyyMMdd day rather than the month start, so account_time
        // keeps the day while account_date is rounded; it applies only when the date passed the
        // pattern.
        if (accountTime == null && accountDate != null) {
            accountTime = DateUtils.stringToDate(accountDateStr, "yyyyMMdd");
        }
        vouchRelationObj.set("vouchid", vouchId);
        vouchRelationObj.set("vouch_no", vouchNo);
        vouchRelationObj.set("account_date", accountDate);
        // account_time is never stored empty; with neither a valid time nor a valid date it
        // becomes the moment of the call.
        if (accountTime != null) {
            vouchRelationObj.set("account_time", accountTime);
        } else {
            vouchRelationObj.set("account_time", new Date());
        }
        vouchRelationObj.set("resource", resource);
        return vouchRelationObj;
    }

    /**
     * 凭证过账
     *
     * @param param expenseIdArray 报销单ID集合
     *              serialNoArray 发票流水号集合
     *              vouchId       凭证ID
     *              vouchNo       凭证号
     *              resource      来源
     *              accountDate   入账日期
     *              accountTime       结账时间
     * @return 凭证号
     */
    @SdkDeprecated
    public String saveVoucher(Map<String, Object> param) {
        // TX.requiresNew opens a transaction of its own around saveVoucherContent; any Throwable
        // marks it for rollback and is rethrown, and the handle is always closed.
        TXHandle h =  TX.requiresNew();
        try {
            return saveVoucherContent(param);
        } catch (Throwable e) {
            h.markRollback();
            throw e;
        } finally {
            if(h != null) {
                h.close();
            }
        }
    }

    /**
     * 凭证过账
     *
     * @param param 参数
     * @return 凭证号
     */
    public String saveVoucherContent(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        LOGGER.info("保存凭证参数:" + json);
        JSONObject paramJson = JSONObject.parseObject(json);

        // 票据信息
        JSONArray expenseIdArray = paramJson.getJSONArray("expenseIdArray");

        // 发票信息
        JSONArray serialNoArray = paramJson.getJSONArray("serialNoArray");
        // At least one of the two arrays is required; either may be absent when the other has
        // entries.
        if (CollectionUtils.isEmpty(expenseIdArray) && CollectionUtils.isEmpty(serialNoArray)) {
            LOGGER.error("报销单ID和流水号集合不能同时为空" + paramJson);
            throw new MsgException("1001", ResManager.loadKDString("报销单ID和流水号集合不能同时为空", "VoucherService_0", "imc-rim-common", new Object[0]));
        }

        String vouchNo = null;
        //凭证信息
        JSONObject voucherInfo = paramJson.getJSONObject("voucherInfo");
        // Without a voucherInfo carrying both vouchId and vouchNo the call writes nothing and
        // returns null.
        if (voucherInfo != null && StringUtils.isNotEmpty(voucherInfo.getString("vouchId")) && StringUtils.isNotEmpty(voucherInfo.getString("vouchNo"))) {
            String vouchId = voucherInfo.getString("vouchId");
            vouchNo = voucherInfo.getString("vouchNo");
            String resource = voucherInfo.getString("resource");
            String accountDateStr = voucherInfo.getString("accountDate");
            String accountTimeStr = voucherInfo.getString("accountTime");
            Date accountDate = null;
            Date accountTime = null;
            // Unlike getVouchRelationObj, no pattern check is applied here: a present accountDate
            // is parsed directly, and its absence aborts with code 1001.
            if (StringUtils.isNotEmpty(accountDateStr)) {
                if (accountDateStr.indexOf('-') > 0) {
                    accountDateStr = accountDateStr.replace("-", "");
                }
                accountDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(accountDateStr, "yyyyMMdd"));
                if (StringUtils.isNotEmpty(accountTimeStr)) {
                    // accountTime is read through fastjson's getDate and any parse error is
                    // ignored; the exact accountDate day is used when it stays null.
                    try {
                        accountTime= voucherInfo.getDate("accountTime");
                    } catch (Exception e) {
                        //ignore
                    }
                }
                if (accountTime==null) {
                    accountTime = DateUtils.stringToDate(accountDateStr,"yyyyMMdd");
                }
            } else {
                throw new MsgException("1001", ResManager.loadKDString("入账属期accountDate不能为空", "VoucherService_4", "imc-rim-common", new Object[0]));
            }
            //已存在的凭证关系
            QFilter idFilter = new QFilter("vouchid", "=", vouchId);
            QFilter resourceFilter = new QFilter("resource", "=", resource);
            // Rows already stored for this voucher and source, on either bill side, so a repeated
            // call updates them instead of inserting duplicates.
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_vouch_relation", "id,bill_type,billid", new QFilter[]{idFilter, resourceFilter});
            //bill_type+billid -> id
            Map<String,Object> existsSet = new HashMap<>(8);
            if (!CollectionUtils.isEmpty(collect)) {
                for (DynamicObject obj : collect) {
                    // The key is bill_type followed by billid; for example an invoice row for
                    // serial S1 becomes "2S1" and a bill row for bill B7 becomes "1B7".
                    existsSet.put(obj.getString("bill_type")+obj.getString("billid"), obj.get("id"));
                }
            }
            LOGGER.info("已存在的单据：{}", existsSet);
            List<DynamicObject> vouchRelationList = new ArrayList<>();
            //单据关系
            if (!CollectionUtils.isEmpty(expenseIdArray)) {
                //保存报销单凭证关系
                vouchRelationList.addAll(getVouchRelationList(expenseIdArray, OPERATE_TYPE_SAVE, vouchId, vouchNo,
                        accountDate, accountTime, resource, existsSet));

                //报销单关联的发票流水号
                JSONArray serialNoArray2 = getSerialNosFromExpense(expenseIdArray);
                // serialNoArray is created here when only bills were given; together with the
                // check at the top this keeps it non-null for the updates below. Passed serial
                // numbers and those found from the bills are appended together, so one may appear
                // twice; getVouchRelationList creates a new row only once per ID.
                if (serialNoArray==null) {
                    serialNoArray=new JSONArray();
                }
                serialNoArray.addAll(serialNoArray2);
            }
            // Invoice rows get bill_type "2" and the same voucher fields as the bill rows.
            if (!CollectionUtils.isEmpty(serialNoArray)) {
                //保存发票凭证关系
                vouchRelationList.addAll(getVouchRelationList(serialNoArray, OPERATE_TYPE_DELETE, vouchId, vouchNo,
                        accountDate, accountTime, resource, existsSet));
            }
            // Everything here runs in whatever transaction the caller holds; saveVoucher supplies
            // a new one.
            SaveServiceHelper.save(vouchRelationList.toArray(new DynamicObject[0]));
            updateInvoiceMain(serialNoArray);
            // saveInvoiceVouchEntry receives the whole request, so it looks up the bills' serial
            // numbers again and writes those invoices differently from directly passed ones.
            saveInvoiceVouchEntry(paramJson);
            saveCallBack("save", vouchId, vouchNo, resource, serialNoArray.toJavaList(String.class));
            InvoiceLog.insertExpenseLog("保存凭证关系", vouchId, vouchNo, json);
            return vouchNo;
        }
        return vouchNo;
    }

    /**
     * 删除凭证关系
     */
    public void deleteVoucherOfAPI(String serialNo) {
        // Removes every relation row whose billid equals the given value, whatever its bill type,
        // voucher or source; a blank value returns without doing anything.
        LOGGER.info("删除凭证参数:" + serialNo);
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter idFilter = new QFilter("billid", "=", serialNo);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_vouch_relation", "id,billid,vouchid,resource", new QFilter[]{idFilter});
        if (!CollectionUtils.isEmpty(collection)) {
            // TX.required is used here rather than requiresNew, so the deletion can share a
            // transaction the caller already holds.
            TXHandle h =  TX.required();
            try {
                List<Object> idList = collection.stream().map(v -> v.get("id")).collect(Collectors.toList());
                LOGGER.info("删除凭证参数id:" + idList);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_vouch_relation"), idList.toArray(new Object[0]));
                JSONArray serialList = new JSONArray();
                serialList.add(serialNo);
                updateInvoiceMain(serialList);
                // Entry rows are cleared once per removed relation, each time with that relation's
                // own resource and vouchid.
                for (DynamicObject dynamicObject : collection) {
                    deleteInvoiceVouchEntry(serialList,dynamicObject.getString("resource"),dynamicObject.getString("vouchid"));
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            } finally {
                if(h != null) {
                    h.close();
                }
            }
        }
    }

    /**
     * 删除凭证关系
     *
     * @param param vouchId                      凭证ID
     *            resource                     来源
     *            serialNoArray(array<String>) 发票流水号
     * @return 凭证ID
     */
    @SdkDeprecated
    public String deleteVoucher(Map<String, Object> param) {
        // Same wrapper as saveVoucher: deleteVoucherContent runs in its own new transaction, which
        // is rolled back on any Throwable and always closed.
        TXHandle h =  TX.requiresNew();
        try {
            return deleteVoucherContent(param);
        } catch (Throwable e) {
            h.markRollback();
            throw e;
        } finally {
            if(h != null) {
                h.close();
            }
        }
    }

    public String deleteVoucherContent(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        LOGGER.info("删除凭证参数:" + json);
        JSONObject paramJson = JSONObject.parseObject(json);
        String vouchId = paramJson.getString("vouchId");
        // vouchId is mandatory; resource is not checked and is used in the filter as given.
        if (StringUtils.isEmpty(vouchId)) {
            throw new MsgException("1001", ResManager.loadKDString("凭证ID不能为空", "VoucherService_1", "imc-rim-common", new Object[0]));
        }
        String resource = paramJson.getString("resource");

        JSONArray serialNoArray = paramJson.getJSONArray("serialNoArray");
        QFilter idFilter = new QFilter("vouchid", "=", vouchId);
        QFilter billidFilter = null;
        // Given serial numbers narrow the match to those billids; otherwise billidFilter stays
        // null and only vouchid and resource are set as conditions.
        if (!CollectionUtils.isEmpty(serialNoArray)) {
            billidFilter = new QFilter("billid", "in", serialNoArray.toJavaList(String.class));
        }
        QFilter resourceFilter = new QFilter("resource", "=", resource);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_vouch_relation", "id,billid", new QFilter[]{idFilter, resourceFilter, billidFilter});
        if (!CollectionUtils.isEmpty(collection)) {
            Object[] idList = new Object[collection.size()];
            JSONArray serialList = new JSONArray();
            // serialList gathers every matched billid, which can include bill IDs from bill-side
            // rows as well as invoice serial numbers.
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject obj = collection.get(i);
                idList[i] = obj.get("id");
                serialList.add(obj.getString("billid"));
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_vouch_relation"),
                    idList);
            updateInvoiceMain(serialList);
            // deleteInvoiceVouchEntry also loads invoices whose entry rows name one of these
            // values as reim_expense_id, which is how bill IDs in serialList reach the entries.
            deleteInvoiceVouchEntry(serialList,resource,vouchId);
            // vouchNo is optional and is only passed through to the callback and the log.
            saveCallBack("delete", vouchId, paramJson.getString("vouchNo"),
                    resource, serialList.toJavaList(String.class));
            InvoiceLog.insertExpenseLog("删除凭证关系", vouchId, paramJson.getString("vouchNo"), json);
        }
        // vouchId is returned even when no row matched and nothing was deleted.
        return vouchId;
    }

    /**
     * Any operate value other than "delete" is reported to the extension service as a save.
     */
    private void saveCallBack(String operate, String vouchId, String vouchNo, String resource, List<String> serialList) {
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        if ("delete".equals(operate)) {
            ekService.afterDeleteVoucher(vouchId, vouchNo, resource, serialList);
        } else {
            ekService.afterSaveVoucher(vouchId, vouchNo, resource, serialList);
        }
    }

    public DynamicObjectCollection queryVouchRelationBySerialNos(List<?> serialList) {
        // An empty list gives null rather than an empty collection. billTypeFilter is never
        // assigned, so no bill_type condition is set and rows of either side can match.
        if (CollectionUtils.isEmpty(serialList)) {
            return null;
        }
        QFilter billidFilter = new QFilter("billid", "in", serialList);
        QFilter billTypeFilter = null;
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_vouch_relation", "vouch_no," +
                        "billid,account_time,account_date,resource", new QFilter[]{billidFilter, billTypeFilter});
        return collection;
    }

    /**
     * 更新发票主表状态
     *
     * @param serialList 发票流水号
     */
    public void updateInvoiceMain(JSONArray serialList) {
        // Each element is read with getString and passed on to ExpenseService.updateInvoiceMain
        // with a null second argument; that is the other class's method, not the two-argument
        // method of this class.
        ExpenseService expenseService = new ExpenseService();
        List<String> list = new ArrayList<>(serialList.size());
        for (int i = 0; i < serialList.size(); i++) {
            list.add(serialList.getString(i));
        }
        expenseService.updateInvoiceMain(list, null);
    }

    /**
     * @param expenseIdArray 票据Id
     * @return 发票流水号
     */
    private JSONArray getSerialNosFromExpense(JSONArray expenseIdArray) {
        // Serial numbers are concatenated bill by bill without removing duplicates; an empty input
        // gives an empty array.
        JSONArray serialNoArray = new JSONArray();
        for (int i = 0; i < expenseIdArray.size(); i++) {
            serialNoArray.addAll(queryExpenseSerialNo(expenseIdArray.getString(i)));
        }
        return serialNoArray;
    }

    private List<String> queryExpenseSerialNo(String expenseId) {
        QFilter filter = new QFilter("expense_id", "=", expenseId);
        // Reads serial_no from every rim_expense_relation row of the bill; no rows give an empty
        // list.
        DynamicObjectCollection serialCollection = QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter[]{filter});
        List<String> serialNoList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(serialCollection)) {
            serialNoList = serialCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
        }
        return serialNoList;
    }

    /**
     * Turns IDs into relation rows of one bill type without saving them. An ID with a stored row,
     * found by bill_type plus ID in existsSet, reloads that row; any other ID creates a new row,
     * once per distinct ID. Every returned row gets the voucher number, dates and source passed
     * in.
     */
    private List<DynamicObject> getVouchRelationList(JSONArray array, String billType, String vouchid, String vouchNo,
                                                     Date accountDate,Date accountTime, String resource, Map<String,Object> existsSet) {
        List<DynamicObject> vouchRelationList = new ArrayList<>();
        DynamicObject vouchRelationObj = null;
        // Tracks the IDs already turned into new rows during this call; reused stored rows are not
        // tracked here.
        Set<String> set=new HashSet<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            String key = billType + array.get(i);
            Object kevValue = existsSet.get(key);
            if (kevValue!=null) {
                LOGGER.info("查询已存在的凭证关系:{}", kevValue);
                // The stored row is loaded in full so saving it updates rather than inserts; its
                // bill_type, billid and vouchid stay as stored.
                vouchRelationObj = BusinessDataServiceHelper.loadSingle(kevValue, "rim_vouch_relation");
            } else {
                //单据号去重，防止出现重复的关系
                if (!set.add(array.getString(i))) {
                    continue;
                }
                vouchRelationObj = BusinessDataServiceHelper.newDynamicObject("rim_vouch_relation");
                vouchRelationObj.set("bill_type", billType);
                vouchRelationObj.set("billid", array.get(i));
                vouchRelationObj.set("vouchid", vouchid);
            }
            // A load that finds nothing leaves the object null, and that ID is skipped.
            if (vouchRelationObj!=null) {
                vouchRelationObj.set("vouch_no", vouchNo);
                vouchRelationObj.set("account_date", accountDate);
                // account_time falls back to the current moment, the same rule as
                // getVouchRelationObj.
                if (accountTime != null){
                    vouchRelationObj.set("account_time", accountTime);
                } else {
                    vouchRelationObj.set("account_time", new Date());
                }
                vouchRelationObj.set("resource", resource);
                vouchRelationList.add(vouchRelationObj);
            }
        }
        return vouchRelationList;
    }


    /**
     * 按报销关系更新发票报销状态,清除凭证关联关系
     * 发票：vouchNo,accountTime,accountDate
     * @param serialList 流水号
     */
    public void deleteVouchAndInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap) {
        // Only the invoice queries carry the tenant filter; the rim_expense_relation query uses
        // the serial numbers alone.
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection relationList = QueryServiceHelper.query("rim_expense_relation",
                "id,serial_no,status,expense_num", new QFilter[]{serialFilter});
        Map<String,Integer> statusMap=new HashMap<>(serialList.size());
        Map<String,Set<String>> expenNoMap=new HashMap<>(serialList.size());
        // For each serial number the highest status among its expense relations wins, and every
        // non-empty expense_num is gathered. Example: rows with status "2", "" and "3" give 3,
        // because a blank status counts as 1.
        for(DynamicObject obj:relationList){
            Integer status = getStausInteger(obj.getString("status"));
            String serailNo=obj.getString("serial_no");
            Integer status2 = statusMap.get(serailNo);
            if(status2==null||status>status2){
                statusMap.put(serailNo, status);
            }

            Set<String> set = expenNoMap.get(serailNo);
            if(set==null){
                set=new HashSet<>();
            }
            String expense_num = obj.getString("expense_num");
            if(StringUtils.isNotEmpty(expense_num)){
                set.add(obj.getString("expense_num"));
            }
            expenNoMap.put(serailNo,set);
        }

        DynamicObjectCollection mainList = QueryServiceHelper.query("rim_invoice", "id,serial_no,expense_status,expense_num",
                new QFilter[]{tenantFilter, serialFilter});
        List<Object> pkList = new ArrayList<>(mainList.size());
        for(DynamicObject obj:mainList){
            pkList.add(obj.get("id"));
        }
        // rim_invoice records get status, bill numbers, org and original state, and lose their
        // voucher fields.
        if(!CollectionUtils.isEmpty(pkList)) {
            updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, pkList);
        }
        //更新unCheck

        DynamicObjectCollection uncheckList = QueryServiceHelper.query("rim_invoice_uncheck", "id,serial_no,expense_status,expense_num",
                new QFilter[]{tenantFilter, serialFilter});
        List<Object> uncheckPkList = new ArrayList<>(uncheckList.size());
        for(DynamicObject obj:uncheckList){
            uncheckPkList.add(obj.get("id"));
        }
        // The same serial numbers may also exist in rim_invoice_uncheck, which gets status, bill
        // numbers and org but keeps any voucher fields.
        if(!CollectionUtils.isEmpty(uncheckPkList)){
            updateUncheckExpense( invoiceDtoMap, statusMap, expenNoMap, uncheckPkList);
        }

        // Runs after the status update, so the query inside reads the recomputed expense_status
        // when choosing which invoices lose their voucher links.
        if(!CollectionUtils.isEmpty(serialList)) {
            deleteVouchBySerialNos(serialList);
        }
    }

    /**
     * 更新unCheck 表
     * @param invoiceDtoMap invoiceDtoMap
     * @param statusMap statusMap
     * @param expenNoMap expenNoMap
     * @param pkList pkList
     */
    private void updateUncheckExpense( Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
                                   Map<String, Integer> statusMap, Map<String, Set<String>> expenNoMap,
                                       List<Object> pkList) {
        // Loads full rim_invoice_uncheck objects so they can be saved back. A serial number with
        // no expense relation gets status "1" and an empty expense_num.
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            Integer status2 = statusMap.get(serailNo);
            if(status2!=null) {
                obj.set("expense_status", status2.toString());
            }else {
                obj.set("expense_status", "1");
            }
            Set<String> set = expenNoMap.get(serailNo);
            if(set!=null&&!set.isEmpty()){
                // Bill numbers are joined with commas in HashSet order and cut to 450 characters.
                // Example: a joined text of 460 characters keeps its first 450, which may split
                // the last number.
                String num = String.join(",", set);
                if(num.length()>450){
                    obj.set("expense_num", num.substring(0, 450));
                }else {
                    obj.set("expense_num", String.join(",", set));
                }
            }else {
                obj.set("expense_num", "");
            }

            //设置组织
            if(invoiceDtoMap!=null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if(dto!=null){
                    if(dto.getOrgId() != null && dto.getOrgId() > 0) {
                        obj.set("org", dto.getOrgId());
                    }
                }
            }

            // expense_time and update_time both take the current time on each call.
            obj.set("expense_time",new Date());
            obj.set("update_time", new Date());

        }
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }


    /**
     * @param invoiceDtoMap invoiceDtoMap
     * @param statusMap statusMap
     * @param expenNoMap expenNoMap
     * @param pkList pkList
     */
    private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
                                   Map<String, Integer> statusMap, Map<String, Set<String>> expenNoMap,
                                   List<Object> pkList) {
        // Applies the same status and bill-number rules as updateUncheckExpense to full
        // rim_invoice objects, plus original state and voucher clearing.
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
        InvoiceSaveService service = new InvoiceSaveService();
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String original_state = obj.getString("original_state");
            Integer status2 = statusMap.get(serailNo);
            if(status2!=null) {
                obj.set("expense_status", status2.toString());
            }else {
                obj.set("expense_status", "1");
            }
            Set<String> set = expenNoMap.get(serailNo);
            if(set!=null&&!set.isEmpty()){
                String num = String.join(",", set);
                if(num.length()>450){
                    obj.set("expense_num", num.substring(0, 450));
                }else {
                    obj.set("expense_num", String.join(",", set));
                }
            }else {
                obj.set("expense_num", "");
            }
            // 同步原件状态和组织
            if(invoiceDtoMap!=null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if(dto!=null){
                    // original_state only moves to "1", stamped with original_time, when the DTO
                    // reports "1" and the invoice is not already "1"; it is never set back here.
                    if(!"1".equals(original_state) && "1".equals(dto.getOriginalState())){
                        obj.set("original_state", "1");
                        obj.set("original_time", new Date());
                    }
                    if(dto.getOrgId() != null && dto.getOrgId() > 0) {
                        obj.set("org", dto.getOrgId());
                    }
                }
            }

            // The invoice's voucher number and account dates are cleared whatever the new status;
            // the relation rows are handled afterwards by deleteVouchBySerialNos.
            obj.set("vouch_no","");
            obj.set("account_time",null);
            obj.set("account_date",null);
            obj.set("expense_time",new Date());
            obj.set("modifytime", new Date());
            // InvoiceSaveService.setMainInvoiceInfo is applied to each object after its fields are
            // set and before the batch save.
            service.setMainInvoiceInfo(obj);
        }
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    /**
     * @param status status
     * @return Integer
     */
    private Integer getStausInteger(String status) {
        // A null or blank status counts as 1; any other text must be an integer, or
        // Integer.valueOf throws NumberFormatException.
        if(status==null|| "".equals(status.trim())){
            return Integer.valueOf("1");
        }else {
            return Integer.valueOf(status.trim());
        }
    }


    /**
     * 更新发票报销状态,清除凭证关联关系
     * 发票：vouchNo,accountTime,accountDate
     *
     * @param serialNos 流水号
     * @param expenseStatus 报销状态
     */
    public void updateInvoiceMain(List<String> serialNos, Integer expenseStatus) {
        // Loads this tenant's rim_invoice records for the serial numbers, writes expenseStatus
        // exactly as given, null included, and clears vouch_no, account_time and account_date.
        // Serial numbers with no invoice are simply not touched.
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection mainList = QueryServiceHelper.query("rim_invoice", "id,serial_no,expense_status",
                new QFilter[]{tenantFilter, serialFilter});
        List<Object> pkList = mainList.stream().map(s -> s.get("id")).collect(Collectors.toList());
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
        InvoiceSaveService service = new InvoiceSaveService();
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            obj.set("expense_status", expenseStatus);
            obj.set("vouch_no","");
            obj.set("account_time",null);
            obj.set("account_date",null);
            obj.set("modifytime", new Date());
            service.setMainInvoiceInfo(obj);
        }
        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    private void deleteVouchBySerialNos(List<String> serialNos) {
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection mainDynamicObjectsTemp = QueryServiceHelper.query("rim_invoice", "id,serial_no,expense_status",
                new QFilter[]{tenantFilter, serialFilter});

        //只处理报销状态为1的发票
        List<Object> serialNos1 = mainDynamicObjectsTemp.stream().filter(c -> StringUtils.equals("1",
                c.getString("expense_status"))).map(s -> s.get("serial_no")).collect(Collectors.toList());

        //删除发票关联的凭证
        QFilter serialNoFilter = new QFilter("billid", "in", serialNos1);
        // Only invoice-side rows (bill_type "2") of invoices whose status is "1" are deleted;
        // links of invoices with any other status stay.
        QFilter billTypeFilter = new QFilter("bill_type", "=", OPERATE_TYPE_DELETE);
        DynamicObjectCollection billList = QueryServiceHelper.query("rim_vouch_relation",
                "id,resource,vouchid", new QFilter[]{serialNoFilter, billTypeFilter});
        List<Object> pkIds = billList.stream().map(obj ->obj.get("id")).collect(Collectors.toList());
        QFilter deleteFlilter = new QFilter("id", "in", pkIds);
        // The delete goes through an id-in filter built from the queried rows.
        DeleteServiceHelper.delete("rim_vouch_relation",deleteFlilter.toArray());
        // Entry cleanup uses the full serial list passed in, not only the status-1 subset,
        // together with each deleted row's own resource and vouchid.
        for (DynamicObject relation : billList) {
            deleteInvoiceVouchEntry(serialNos, relation.getString("resource"),relation.getString("vouchid"));
        }
    }

    /**
     * Takes the voucher from the first relation row only; later rows are ignored. resource is
     * fixed to "1" and account_date is sent as yyyyMMdd, from which the private overload derives
     * both dates. An empty relation list writes nothing.
     */
    public void saveInvoiceVouchEntry(JSONArray serialList, List<DynamicObject> relationList) {
        JSONObject paramJson = new JSONObject();
        paramJson.put("serialNoArray",serialList);
        if(relationList.isEmpty()) {
            return;
        }
        DynamicObject vouchRelation = relationList.get(0);
        JSONObject voucherInfo = new JSONObject();
        voucherInfo.put("vouchId",vouchRelation.get("vouchid"));
        voucherInfo.put("vouchNo",vouchRelation.get("vouch_no"));
        voucherInfo.put("resource","1");
        voucherInfo.put("accountDate",DateUtils.format(vouchRelation.getDate("account_date"), "yyyyMMdd"));
        // No expenseIdArray is set, so every listed invoice is treated as directly passed and gets
        // a new entry row.
        paramJson.put("voucherInfo",voucherInfo);
        saveInvoiceVouchEntry(paramJson);
    }

    private void saveInvoiceVouchEntry(JSONObject paramJson) {
        // Entry rows are written only when ExpenseService.dealReimEntry() is true; otherwise the
        // call does nothing.
        if (!ExpenseService.dealReimEntry()) {
            return;
        }
        Set<String> paramSerialno = Sets.newHashSet();
        Set<String> serialNoOfExpenseId = Sets.newHashSet();
        Set<String> allSerialNo = Sets.newHashSet();
        // 票据信息
        JSONArray expenseIdArray = paramJson.getJSONArray("expenseIdArray");
        // Serial numbers reached through bills are kept apart from directly passed ones because
        // the two are written differently below.
        if (!CollectionUtils.isEmpty(expenseIdArray)) {
            JSONArray serialNoArrayOfExpense = getSerialNosFromExpense(expenseIdArray);
            serialNoOfExpenseId = serialNoArrayOfExpense.stream().map(v -> (String)v).collect(Collectors.toSet());
            allSerialNo.addAll(serialNoOfExpenseId);
        }

        // 发票信息
        JSONArray serialNoArray = paramJson.getJSONArray("serialNoArray");
        if(!CollectionUtils.isEmpty(serialNoArray)) {
            paramSerialno = serialNoArray.stream().map(v -> (String)v).collect(Collectors.toSet());
            allSerialNo.addAll(paramSerialno);
        }

        //凭证信息
        JSONObject voucherInfo = paramJson.getJSONObject("voucherInfo");
        // voucherInfo must be present; only vouchId, vouchNo, resource and accountDate are read,
        // so an accountTime in the request is not used here.
        String vouchId = voucherInfo.getString("vouchId");
        String vouchNo = voucherInfo.getString("vouchNo");
        String resource = voucherInfo.getString("resource");
        String accountDateStr = voucherInfo.getString("accountDate");
        Date accountDate = null;
        Date accountTime = null;
        // The account date is the month start and the account time the exact day, both from
        // accountDate; without accountDate both stay null.
        if (StringUtils.isNotEmpty(accountDateStr)) {
            if (accountDateStr.indexOf('-') > 0) {
                accountDateStr = accountDateStr.replace("-", "");
            }
            accountDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(accountDateStr, "yyyyMMdd"));
            accountTime = DateUtils.stringToDate(accountDateStr,"yyyyMMdd");
        }

        QFilter invoiceFilter = new QFilter("serial_no", "in", allSerialNo);
        List<String> listClumn = Lists.newArrayList("id", "serial_no",
                "reimvouchrelation.reim_resource", "reimvouchrelation.reim_entityid",
                "reimvouchrelation.reim_expense_id", "reimvouchrelation.reim_expense_num",
                "reimvouchrelation.reim_create_time", "reimvouchrelation.reim_status",
                "reimvouchrelation.reim_expense_type",
                "reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no", "reimvouchrelation.vouch_resource",
                "reimvouchrelation.vouch_account_date", "reimvouchrelation.vouch_account_time");
        String selectClumn = listClumn.stream().collect(Collectors.joining(","));
        // Loads full rim_invoice objects with their reimvouchrelation entry so the changed entries
        // can be saved back.
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn, new QFilter[] {invoiceFilter});
        for (DynamicObject invoice : invoiceArr) {
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            String serialNo = invoice.getString("serial_no");
            // For an invoice reached through a bill, only entry rows whose reim_expense_id is one
            // of the requested bills take the voucher, with blank values written as a single
            // space; rows for other bills are left unchanged.
            if (serialNoOfExpenseId.contains(serialNo)) {
                for (DynamicObject relation : relationEntry) {
                    String expenseId = relation.getString("reim_expense_id");
                    if (expenseIdArray.contains(expenseId)) {
                        relation.set("vouch_vouchid", StringUtils.defaultIfBlank(vouchId, " "));
                        relation.set("vouch_vouch_no", StringUtils.defaultIfBlank(vouchNo, " "));
                        relation.set("vouch_resource", StringUtils.defaultIfBlank(resource, " "));
                        relation.set("vouch_account_date", accountDate);
                        relation.set("vouch_account_time", accountTime);
                    }
                }
            } else {
                // An invoice passed directly gets a new entry row with every text reim_ field set
                // to a single space and reim_create_time set to now; such rows are the ones
                // deleteInvoiceVouchEntry removes outright. Each call appends another such row.
                DynamicObject newRelation = new DynamicObject(relationEntry.getDynamicObjectType());
                newRelation.set("reim_expense_id", " ");
                newRelation.set("reim_resource", " ");
                newRelation.set("reim_entityid", " ");
                newRelation.set("reim_expense_num", " ");
                newRelation.set("reim_create_time", new Date());
                newRelation.set("reim_status", " ");
                newRelation.set("reim_expense_type", " ");
                newRelation.set("vouch_vouchid", StringUtils.defaultIfBlank(vouchId, " "));
                newRelation.set("vouch_vouch_no", StringUtils.defaultIfBlank(vouchNo, " "));
                newRelation.set("vouch_resource", StringUtils.defaultIfBlank(resource, " "));
                newRelation.set("vouch_account_date", accountDate);
                newRelation.set("vouch_account_time", accountTime);
                relationEntry.add(newRelation);
            }
        }
        SaveServiceHelper.save(invoiceArr);
    }

    /**
     * Casts every element to String before delegating, so the array is expected to hold strings.
     */
    private void deleteInvoiceVouchEntry(JSONArray serialList, String resource, String vouchId) {
        deleteInvoiceVouchEntry(serialList.stream().map(v -> (String)v).collect(Collectors.toList()), resource, vouchId);
    }

    public void deleteInvoiceVouchEntry(List<String> serialList, String resource, String vouchId) {
        // Entry rows are cleared only when ExpenseService.dealReimEntry() is true; otherwise the
        // call does nothing.
        if (!ExpenseService.dealReimEntry()) {
            return;
        }
        QFilter invoiceFilter = new QFilter("serial_no", "in", serialList);
        List<String> listClumn = Lists.newArrayList("id", "serial_no",
                "reimvouchrelation.reim_resource", "reimvouchrelation.reim_entityid",
                "reimvouchrelation.reim_expense_id", "reimvouchrelation.reim_expense_num",
                "reimvouchrelation.reim_create_time", "reimvouchrelation.reim_status",
                "reimvouchrelation.reim_expense_type",
                "reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no", "reimvouchrelation.vouch_resource",
                "reimvouchrelation.vouch_account_date", "reimvouchrelation.vouch_account_time");
        String selectClumn = listClumn.stream().collect(Collectors.joining(","));
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn, new QFilter[] {invoiceFilter});
        // Invoices are also loaded when one of their entry rows has a reim_expense_id in the list,
        // so a list holding bill IDs reaches the invoices of those bills; both sets go through the
        // cleanup below.
        invoiceFilter = new QFilter("reimvouchrelation.reim_expense_id", "in", serialList);
        DynamicObject[] invoiceArrBillId = BusinessDataServiceHelper.load("rim_invoice", selectClumn, new QFilter[] {invoiceFilter});
        List<DynamicObject> invoiceList = new ArrayList<>(Arrays.asList(invoiceArr));
        invoiceList.addAll(Arrays.asList(invoiceArrBillId));
        for (DynamicObject invoice : invoiceList) {
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            // Entry rows with a blank reim_expense_id that carry this voucher and source are
            // dropped entirely; these are the rows added for directly passed invoices.
            relationEntry.removeIf(v -> StringUtils.isBlank(v.getString("reim_expense_id"))
            && isCurrentVouch(v, resource, vouchId));
            // The remaining rows of this voucher keep their reimbursement data but have the
            // voucher fields reset to a single space and null dates.
            for (DynamicObject relation : relationEntry) {
                if (!isCurrentVouch(relation, resource, vouchId)) {
                    continue;
                }
                relation.set("vouch_vouchid", " ");
                relation.set("vouch_vouch_no", " ");
                relation.set("vouch_resource", " ");
                relation.set("vouch_account_date", null);
                relation.set("vouch_account_time", null);
            }
        }
        SaveServiceHelper.save(invoiceArr);
    }


    /**
     * 用会计凭证反查序列号
     * @param billPkMap 发票主键/凭证主键 集合
     */
    @SdkDeprecated
    public List<JSONObject> getVoucherInfoList(Map<Long, Long> billPkMap) {
        //创建凭证id和单据id的映射关系
        Map<Long, List<Long>> voucherBillIdMap = new HashMap<>(billPkMap.size());
        // Inverts bill key → voucher key into voucher key → bill keys. Example: {101→7, 102→7,
        // 103→9} gives {7→[101, 102], 9→[103]}.
        for (Iterator<Map.Entry<Long, Long>> iterator = billPkMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, Long> e = iterator.next();
            Long voucherPk = e.getValue();
            Long billPk = e.getKey();
            List<Long> billPks = voucherBillIdMap.get(voucherPk);
            if (billPks == null) {
                billPks = new ArrayList<>(8);
            }
            billPks.add(billPk);
            voucherBillIdMap.put(voucherPk, billPks);
        }

        List<JSONObject> voucherInfoList = new ArrayList<>(voucherBillIdMap.size());

        //查询凭证信息
        QFilter qFilter = new QFilter("id", "in", voucherBillIdMap.keySet());
        // gl_voucher is read by the grouped voucher keys; a key with no matching row produces no
        // entry in the result.
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id, billno, period.number, bizdate, bookeddate",
                new QFilter[]{qFilter});
        for (DynamicObject voucher : vouchers) {
            Long vouchId = voucher.getLong("id");
            List<Long> billPks = voucherBillIdMap.get(vouchId);
            // Every entry is tagged with resource "10" at both levels.
            String resourceId = "10";
            List<String> serialNoList = InvoiceQueryService.getSerialNoListByIds(billPks);
            String vouchNo = voucher.getString("billno");
            String period = voucher.getString("period.number");

            //封装凭证参数
            JSONObject voucherJson = new JSONObject();
            // The JSON uses the serialNoArray and voucherInfo keys that saveVoucherContent reads,
            // with accountDate taken from bookeddate; period and businessDate are extra fields.
            voucherJson.put("serialNoArray", serialNoList);
            voucherJson.put("vouchId", vouchId);
            voucherJson.put("resource", resourceId);

            //封装vouchInfo
            JSONObject voucherInfo = new JSONObject();
            voucherInfo.put("vouchId", vouchId);
            voucherInfo.put("vouchNo", vouchNo);
            voucherInfo.put("period", period);
            voucherInfo.put("resource", resourceId);
            voucherInfo.put("accountDate", DateUtils.format(voucher.getDate("bookeddate")));
            voucherInfo.put("businessDate", DateUtils.format(voucher.getDate("bizdate")));

            //将Info添加到json中
            voucherJson.put("voucherInfo", voucherInfo);

            voucherInfoList.add(voucherJson);
        }

        return voucherInfoList;
    }

    /**
     * A row belongs to the voucher only when both vouchid and resource match; the same vouchid
     * under another source counts as a different voucher.
     */
    private boolean isCurrentVouch(DynamicObject relation, String resource, String vouchId) {
        return StringUtils.equals(relation.getString("vouch_vouchid"), vouchId)
            && StringUtils.equals(relation.getString("vouch_resource"), resource);
    }
}
