/*
 * Records compliance check results for statistics, one rim_verify_statistics row per check item of
 * each invoice. The async entry point copies the input and hands it to a pool thread.
 * saveVerifyStatistics flattens the invoices into rows, stamps them with the tenant, user and org
 * from the request context, and stores them in one save call.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 合规性校验统计：每张发票的每一项校验结果记一行（rim_verify_statistics），不通过的发票便于按校验项统计
 */
public class VerifyStatisticsService {

    private static final Log logger = LogFactory.getLog(VerifyStatisticsService.class);

    private static final String ENTITY = "rim_verify_statistics";

    /**
     * 异步保存校验统计
     *
     * @param verifyArray 校验结果（serialNo、invoiceType、errorLevel、verifyResult）
     * @param billId      单据id，不关联单据时为空
     * @param billType    单据类型，不关联单据时为空
     */
    public static void asyncSaveVerifyStatistics(JSONArray verifyArray, String billId, String billType) {
        // A null or empty array schedules nothing.
        if (verifyArray == null || verifyArray.isEmpty()) {
            return;
        }
        // The serialize-and-parse round trip gives the background task its own objects, so the
        // caller can change its array afterward.
        JSONArray copy = JSONArray.parseArray(verifyArray.toJSONString());
        // The save runs on a pool thread and reads tenant, user and org from the request context
        // there.
        ThreadPools.executeOnceIncludeRequestContext("VerifyStatisticsService.save",
                () -> saveVerifyStatistics(copy, billId, billType));
    }

    /**
     * 保存校验统计
     */
    public static void saveVerifyStatistics(JSONArray verifyArray, String billId, String billType) {
        List<DynamicObject> rows = new ArrayList<>(verifyArray.size());
        // Tenant, user, org and time are read once and shared by every row of this call.
        String tenantNo = TenantUtils.getTenantNo();
        String userId = RequestContext.get().getUserId();
        long orgId = RequestContext.get().getOrgId();
        Date now = new Date();
        for (int i = 0; i < verifyArray.size(); i++) {
            JSONObject invoice = verifyArray.getJSONObject(i);
            JSONArray verifyResult = invoice.getJSONArray("verifyResult");
            // Invoices without check items add no rows.
            if (verifyResult == null || verifyResult.isEmpty()) {
                continue;
            }
            // Invoice-level fields repeat on each item's row. For example, two invoices with 3 and
            // 0 items give 3 rows.
            for (int j = 0; j < verifyResult.size(); j++) {
                JSONObject item = verifyResult.getJSONObject(j);
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("tenant_no", tenantNo);
                row.set("serial_no", invoice.getString("serialNo"));
                // The incoming type code is mapped to the stored invoice type before saving.
                row.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
                row.set("error_level", invoice.getString("errorLevel"));
                row.set("verify_type", item.getString("configType"));
                row.set("verify_level", item.getString("config"));
                row.set("verify_key", item.getString("key"));
                row.set("verify_name", item.getString("name"));
                // The message keeps at most its first 500 characters, and a null message stays
                // null.
                row.set("verify_msg", StringUtils.substring(item.getString("msg"), 0, 500));
                row.set("bill_id", billId);
                row.set("bill_type", billType);
                row.set("org", orgId);
                row.set("creater", userId);
                row.set("create_time", now);
                rows.add(row);
            }
        }
        // With no rows there is neither a save call nor a log entry.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            logger.info("保存合规性校验统计{}条", rows.size());
        }
    }
}
