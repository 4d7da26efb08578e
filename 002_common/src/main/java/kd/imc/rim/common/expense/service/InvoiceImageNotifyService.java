/*
 * Notifies an external image archive system about expense bills over HTTP and keeps a log record
 * per bill with detail entries for each attempt; it also wraps image-number lookup and creation.
 * imageNotify checks a config flag, then on a pool thread buildParams makes one JSON payload per
 * cover and excute handles each. excute first makes sure a header log exists (createInfoLog), then
 * takes a distributed lock keyed on expense id plus type; the holder posts via notify and then
 * strips earlier "unlock" entries, while a caller that misses the lock records an "unlock" entry
 * instead. Every outcome is appended by createResultLog to the header found by query.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票云，影像通知服务
 * 
 */
public class InvoiceImageNotifyService {

    /**
     * Shared by the static entry points and every instance method for request, error and result
     * logging.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceImageNotifyService.class);

    /**
     * 在异步线程中构建通知参数，并逐条通知影像系统
     * 
     * @param billExpense 报销单信息
     */
    public static void imageNotify(ExpenseDTO billExpense) {

        // 通过参数控制是否进行影像通知
        String needNotify = ImcConfigUtil.getValue("rim_config", "need_notify");
        // Only the exact value "1" enables notification; a missing or null config value returns
        // here too.
        if (!StringUtils.equals(needNotify, "1")) {
            return;
        }

        // The payload is built and sent on a pool thread, so the caller does not wait for the HTTP
        // calls; buildParam and the log methods read RequestContext inside this task.
        ThreadPools.executeOnceIncludeRequestContext("InvoiceImageNotifyService", () -> {

            InvoiceImageNotifyService service = new InvoiceImageNotifyService();
            List<JSONObject> params = service.buildParams(billExpense);
            for (JSONObject param : params) {
                service.excute(param);
            }

        });
    }

    /**
     * 按JSON字符串形式的参数逐条通知影像系统
     * 
     */
    @SdkDeprecated
    public static void imageNotify(List<String> params) {
        // Runs on the caller's thread and skips the need_notify check, unlike the other overload.
        InvoiceImageNotifyService service = new InvoiceImageNotifyService();
        for (String param : params) {
            service.excute(JSONObject.parseObject(param));
        }
    }

    private void excute(JSONObject param) {
        try {
            // 避免配错问题跳出
            if (param != null) {
                //写入日志
                createInfoLog(param);
                //获取报销单id、单据类型
                String fexpenseId = param.getString("fexpenseId");
                String expenseType = param.getString("expense_type");
                // The lock key joins the id and type with no separator, so an id "12" with type
                // "3" and an id "1" with type "23" both give "123".
                String lockKey = fexpenseId + expenseType;
                try (DLock lock = DLock.create("InvoiceImageNotifyService_imageNotify" + lockKey,
                        "InvoiceImageNotifyService_imageNotify")) {
                    // tryLock does not wait, so a concurrent notification for the same bill is
                    // logged as "unlock" rather than queued.
                    if (lock.tryLock()) {
                        notify(param);
                        deleteResultLog(param);
                    } else {
                        LOGGER.info("InvoiceImageNotifyService_imageNotify_unlock:{}", lockKey);
                        String url = getImageNotifyUrl();
                        // The "unlock" entry is written only when a URL is configured;
                        // deleteResultLog removes these entries after the lock holder finishes.
                        if (StringUtils.isNotEmpty(url)) {
                            createResultLog(url, param, "unlock", true);
                        }

                    }
                }
            }
        } catch (Exception e) {
            LOGGER.info("【影像通知】执行通知过程出现错误：{}", e);
            // If createInfoLog failed before the header was saved, createResultLog finds no header
            // and only logs, so the error is not stored.
            createResultLog("", param, e.getMessage(), true);
        }
    }

    /**
     * 通知完成后，删除锁被占用时记录的日志明细
     * 
     */
    private void deleteResultLog(JSONObject param) {
        // 数据处理异常时，当前事务需要进行回滚
        try (TXHandle h = TX.requiresNew()) {
            // Runs in its own new transaction: a failure rolls back only this cleanup and is
            // rethrown to excute's handler.
            try {
                //获取报销单id、单据类型
                String fexpenseId = param.getString("fexpenseId");
                String expenseType = param.getString("expense_type");

                // With a non-blank type, query matches on id and type only, so the null scan bill
                // number has no effect there.
                DynamicObject infoLog = query(fexpenseId, expenseType, null);
                if (infoLog != null) {
                    DynamicObjectCollection detailLogColl = infoLog.getDynamicObjectCollection("rim_notify_log_detail");
                    if (!CollectionUtils.isEmpty(detailLogColl)) {
                        // Walks backwards so removing an entry does not shift the indexes still to
                        // be visited.
                        for (int index = detailLogColl.size() - 1; index >= 0; index--) {
                            DynamicObject detail = detailLogColl.get(index);
                            if ("unlock".equals(detail.getString("error_info"))) {
                                detailLogColl.remove(index);
                            }
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[] { infoLog });
                }
            } catch (Exception e1) {
                LOGGER.error("deleteResultLog fail", e1);
                h.markRollback();
                throw e1;
            }
        }

    }

    /**
     * Builds the same endpoint as notify, or returns "" when no enabled FPY config or no base URL
     * exists; excute uses it only to decide whether to log "unlock".
     */
    private String getImageNotifyUrl() {
        String url;
        DynamicObject notifyUrlInfo = getNotifyUrl();
        if (notifyUrlInfo == null) {
            return "";
        }
        String notifyUrl = notifyUrlInfo.getString("imageurl");
        if (StringUtils.isBlank(notifyUrl)) {
            return "";
        }

        // A base URL without a trailing slash gets one, so "x" and "x/" both become "x/" followed
        // by the fixed path.
        if (!notifyUrl.endsWith("/")) {
            notifyUrl = notifyUrl + "/";
        }
        url = notifyUrl + "imgsys/outside/match/fpzs/inform";
        return url;
    }

    /**
     * Returns one payload per cover number; with no covers it falls back to the scan bill number
     * of an existing log, and with neither it returns an empty list, so nothing is sent.
     */
    private List<JSONObject> buildParams(ExpenseDTO billExpense) {

        List<JSONObject> params = Lists.newArrayList();
        if (billExpense.getCoverDTOList() != null && !billExpense.getCoverDTOList().isEmpty()) {
            for (int i = 0; i < billExpense.getCoverDTOList().size(); i++) {
                params.add(buildParam(billExpense, billExpense.getCoverDTOList().get(i).getCoverNo()));
            }
        } else {
            // The empty scan bill number means the lookup matches on expense id and, if present,
            // type.
            DynamicObject query = query(billExpense.getExpenseId(), billExpense.getExpenseType(), "");
            if (query != null) {
                params.add(buildParam(billExpense, query.getString("scan_bill_no")));
            }
        }

        return params;
    }

    private JSONObject buildParam(ExpenseDTO billExpense, String coverNo) {
        JSONObject param = new JSONObject();

        // 报销单信息
        param.put("fexpenseId", billExpense.getExpenseId());
        param.put("fexpenseNum", billExpense.getExpenseNum());

        //单据类型
        param.put("expense_type", billExpense.getExpenseType());

        // 封面号
        param.put("fscanBillNo", coverNo);

        //业务来源分类
        param.put("fsource", "4");

        // 处理人信息
        if (billExpense.getBillUser() == null) {
            // Writes the current user back into the DTO, so later covers of the same bill reuse
            // it; the id must parse as a long below.
            billExpense.setBillUser(RequestContext.get().getUserId());
        }
        param.put("fcreatorId", billExpense.getBillUser());
        // Name, phone and email are copied only when the user service returns them, so absent
        // fields are left out of the payload.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(billExpense.getBillUser()));
        if (userInfo != null) {
            if (userInfo.get("name") != null) {
                param.put("fcreatorName", userInfo.get("name"));
            }
            if (userInfo.get("phone") != null) {
                param.put("fcreatorPhone", userInfo.get("phone"));
            }
            if (userInfo.get("email") != null) {
                param.put("fcreatorEmail", userInfo.get("email"));
            }
        }

        return param;
    }

    /**
     * Every outcome ends as a detail entry: a missing config, a missing URL or an exception is
     * stored as error_info, and the HTTP response text as result.
     */
    private void notify(JSONObject param) {
        String url = "";
        try {
            DynamicObject notifyUrlInfo = getNotifyUrl();
            if (notifyUrlInfo == null) {
                // 【FPY影像档案系统】未启用
                createResultLog("", param, ResManager.loadKDString("未启用FPY影像系统", "InvoiceImageNotifyService_0", "imc-rim-common"), true);
                return;
            }
            String notifyUrl = notifyUrlInfo.getString("imageurl");
            if (StringUtils.isBlank(notifyUrl)) {
                // 影像系统提交地址
                createResultLog("", param, ResManager.loadKDString("未配置影像系统url", "InvoiceImageNotifyService_1", "imc-rim-common"), true);
                return;
            }

            if (!notifyUrl.endsWith("/")) {
                notifyUrl = notifyUrl + "/";
            }
            url = notifyUrl + "imgsys/outside/match/fpzs/inform";
            String clientId = notifyUrlInfo.getString("clientid");
            String clientSecret = notifyUrlInfo.getString("clientsecret");
            // 未配置clientid时使用全局配置
            if (StringUtils.isBlank(clientId)) {
                // Both client id and secret come from the global config when the per-system client
                // id is blank; a secret set without an id is ignored.
                JSONObject globalConfig = AwsFpyService.newInstance().getGlobalConfig();
                clientId = globalConfig.getString("client_id");
                clientSecret = globalConfig.getString("client_secret");
            }
            Long timestamp = new Date().getTime();
            // 签名：clientId + clientSecret + 时间戳 的MD5
            String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
            // These fields are added to the caller's param object, so the payload stored in the
            // result log includes the signature.
            param.put("fclientId", clientId);
            param.put("sign", sign);
            param.put("timestamp", timestamp);

            LOGGER.info("通知影像url：{}，参数：{}", url, param.toJSONString());

            String str = HttpUtil.doPostJson(url,  null, null, param.toJSONString());
            createResultLog(url, param, str, false);
        } catch (Exception e) {
            LOGGER.info("通知影像过程中出现问题：{}", e);
            // url stays "" if the exception happened before the endpoint was composed.
            createResultLog(url, param, e.getMessage(), true);
        }

    }

    /**
     * Creates a header only when none matches, so repeated notifications for the same bill add
     * detail entries to one header instead of new headers.
     */
    private void createInfoLog(JSONObject param) {

        String fexpenseId = param.getString("fexpenseId");
        // 单据类型
        String expenseType = param.getString("expense_type");
        // 封面号
        String fscanBillNo = param.getString("fscanBillNo");
        // The creator is the current request user, not fcreatorId from the payload; a non-numeric
        // user id throws here and is caught in excute.
        long fcreatorId = Long.parseLong(RequestContext.get().getUserId());

        DynamicObject infoLog = query(fexpenseId, expenseType, fscanBillNo);
        if (infoLog == null) {
            infoLog = BusinessDataServiceHelper.newDynamicObject("rim_image_notify_log");
            infoLog.set("expense_type", expenseType);
            infoLog.set("expense_id", fexpenseId);
            infoLog.set("scan_bill_no", fscanBillNo);
            infoLog.set("json", param.toJSONString());

            // 处理人信息
            infoLog.set("creater_id", fcreatorId);
            Date date = new Date(System.currentTimeMillis());
            infoLog.set("createdate", date);
            infoLog.set("modifydate", date);
            SaveServiceHelper.save(new DynamicObject[] { infoLog });
        }
    }

    /**
     * Returns null when nothing matches; the first lookup reads only the id from cache, and the
     * full object with its detail collection is then loaded so callers can change and save it.
     */
    private DynamicObject query(String fexpenseId, String fexpenseType, String fscanBillNo) {

        QFilter expenseIdQf = new QFilter("expense_id", "=", fexpenseId);
        // Type takes precedence: the scan bill number filters only when the type is blank, and
        // with both blank the match is by expense id alone.
        if (StringUtils.isNotBlank(fexpenseType)) {
            expenseIdQf.and(new QFilter("expense_type", "=", fexpenseType));
        } else if (StringUtils.isNotBlank(fscanBillNo)) {
            expenseIdQf.and(new QFilter("scan_bill_no", "=", fscanBillNo));
        }

        String selectProperties = "id";

        DynamicObject loadSingleFromCache =
                BusinessDataServiceHelper.loadSingleFromCache("rim_image_notify_log", selectProperties, new QFilter[] {expenseIdQf});
        if (loadSingleFromCache == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(loadSingleFromCache.get("id"),
                BusinessDataServiceHelper.newDynamicObject("rim_image_notify_log").getDynamicObjectType());
    }

    private void createResultLog(String url, JSONObject param, String result, boolean isError) {
        String fexpenseId = param.getString("fexpenseId");
        // 单据类型
        String expenseType = param.getString("expense_type");
        // 封面号
        String fscanBillNo = param.getString("fscanBillNo");

        // The result is appended to the header chosen by query, so without a header the entry is
        // dropped and only a log line remains.
        DynamicObject infoLog = query(fexpenseId, expenseType, fscanBillNo);
        if (infoLog == null) {
            LOGGER.info("【影像通知】数据错误。请求后未查询到对应的数据日志");
            return;
        }

        DynamicObjectCollection detailLogColl = infoLog.getDynamicObjectCollection("rim_notify_log_detail");

        Date updateDate = new Date(System.currentTimeMillis());
        infoLog.set("modifydate", updateDate);

        DynamicObject newLog = detailLogColl.addNew();
        // Stored text is cut to fit the fields: URLs to their first 300 characters, results to
        // their first 500.
        if (StringUtils.isNotBlank(url) && url.length() > 300) {
            url = url.substring(0, 300);
        }
        // 请求地址
        newLog.set("url", url);
        newLog.set("param", param.toJSONString());
        newLog.set("post_data", updateDate);
        newLog.set("user_id", Long.parseLong(RequestContext.get().getUserId()));
        if (StringUtils.isNotBlank(result) && result.length() > 500) {
            result = result.substring(0, 500);
        }
        // The flag chooses the column, so each entry has either error_info or result, never both;
        // deleteResultLog relies on "unlock" being in error_info.
        if (isError) {
            newLog.set("error_info", result);
        } else {
            newLog.set("result", result);
        }
        SaveServiceHelper.save(new DynamicObject[] { infoLog });
    }

    private DynamicObject getNotifyUrl() {

        // Only an enabled configuration with number "FPY" counts; with none, queryOne gives null
        // and notification is logged as not enabled.
        QFilter enableFilter = new QFilter("enable", "=", "A");
        enableFilter.and(new QFilter("number", "=", "FPY"));

        return QueryServiceHelper.queryOne("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter[] {enableFilter});

    }

    /**
     * 获取影像编码
     */
    public static String getImageNumber(String billType, String billId) {
        // 通过单据类型和单据id，查找影像编码
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(billId);
        imageInfo.setBilltype(billType);

        LOGGER.info("getImageNumber param: " + billType + ", " + billId);

        // Returns "" when the image service finds no record for the bill type and id.
        ImageInfo result = ImageServiceHelper.getImageInfoInside(imageInfo);
        if (result == null) {
            LOGGER.info("【发票云服务】保存服务，影像编码未查询到");
            return "";
        }

        LOGGER.info("【发票云服务】保存服务，影像编码: {}", result.getImageNo());
        return result.getImageNo();
    }

    /**
     * 创建影像编码，失败时返回空字符串
     */
    public static String createImageNumber(String billId, String billNo, String userId, String orgId, String billType) {

        String imageNum = "";
        try {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(billId);
            imageInfo.setBillNo(billNo);
            imageInfo.setCreator(userId);
            imageInfo.setBilltype(billType);
            imageInfo.setOrgId(orgId);
            // Any exception is logged and swallowed, so callers see "" rather than a failure.
            imageNum = ImageServiceHelper.createImageInfo(imageInfo);
            LOGGER.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码成功：{}", imageNum);

        } catch (Exception e) {
            LOGGER.info("【发票云服务】保存服务，推送发票影像数据前创建影像编码失败,异常类型：{}", e);

        }

        return imageNum;
    }

}
