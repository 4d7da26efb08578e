/*
 * Scheduled job that pushes voucher information from invoices to their related bills. It reads
 * rim_invoice rows whose account_date lies between the two dates from DateUtils, then asks the
 * fi/ai DapQueryDataService which bill types may build vouchers. Invoices that have both an
 * expense number and a voucher number are kept. validateBill turns their rim_expense_relation rows
 * into entity-to-bill-id pairs restricted to those types. The pairs go to
 * UpdateVouchService.updateVouch together with an invoice-number-to-expense-number map. Each
 * failure is logged and ends the run without rethrowing.
 */
package kd.imc.rim.schedule.inputdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.formplugin.query.operate.UpdateVouchService;

import org.apache.commons.lang3.tuple.Pair;

public class UpdateVouchTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(UpdateVouchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any exception in the run is caught below and logged at info level. The closing log line
        // is reached after that catch, but not after the early returns inside this block.
        try {
            Date currentDateMonth = DateUtils.getLastDayOfMonth();
            Date prevMonthFirstDate = DateUtils.getPrevMonthFirstDate();
            QFilter accountDateStart = new QFilter("account_date", QCP.large_equals, prevMonthFirstDate);
            QFilter accountDateEnd = new QFilter("account_date", QCP.less_equals, currentDateMonth);
            LOGGER.info("更新全票池凭证信息调度任务开始,目标数据的会计属期：{} 至 {} ", prevMonthFirstDate, currentDateMonth);
            DynamicObjectCollection targetCollect = QueryServiceHelper.query("rim_invoice",
                    "expense_num, invoice_no, serial_no, vouch_no",
                    new QFilter[]{accountDateStart, accountDateEnd});
            // 如果没有本次查询的数据
            if (CollectionUtils.isEmpty(targetCollect)) {
                LOGGER.info("未找到目标数据，调度结束..");
                return;
            }
            // A failed service call leaves this null and is only logged, so the task then stops
            // without updating anything.
            Set<String> vouchBill = null;
            try {
                vouchBill = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getCanBuildVoucherBillNames", new Object[0]);
            } catch (Exception e) {
                LOGGER.info("DapQueryDataService getCanBuildVoucherBillNames error:", e);
            }
            LOGGER.info("查询允许生成凭证的单据类型集合为:{}", vouchBill);
            if (vouchBill == null) {
                return;
            }

            Map<String, String> targetMaps = Maps.newHashMap();
            Map<String, String> invoiceBillsMap = new HashMap<>(8);
            for (DynamicObject mainInvoice : targetCollect) {
                String expenseNo = mainInvoice.getString("expense_num");
                String vouchNo = mainInvoice.getString("vouch_no");
                // 凭证和单号都不为空的才生成
                if (!StringUtils.isEmpty(expenseNo) && !StringUtils.isEmpty(vouchNo)) {
                    targetMaps.put(mainInvoice.getString("serial_no"), expenseNo);
                    invoiceBillsMap.put(mainInvoice.getString("invoice_no"), expenseNo);
                }
            }
            Pair<JSONArray, Boolean> validateResult = validateBill(targetMaps, vouchBill);
            // Also covers an empty map, where validateBill returns a null array, and the case
            // where no relation has an allowed type.
            if (validateResult.getLeft() == null || validateResult.getLeft().isEmpty()) {
                LOGGER.info("本次目标数据中不存在内部凭证单据集合为:{}", vouchBill);
                return;
            }

            UpdateVouchService service = new UpdateVouchService(null, null);
            service.updateVouch(validateResult.getLeft(), invoiceBillsMap, false);
        } catch (Exception e) {
            LOGGER.info("更新凭证出错：", e);
        }
        LOGGER.info("更新凭证结束...");
    }

    /**
     * 查询关联单据中允许生成凭证的单据
     *
     * @param targetMaps 流水号与单号的映射
     * @param vouchBill 允许生成凭证的单据类型集合
     * @return 单据数组及是否有待校验数据
     */
    private Pair<JSONArray, Boolean> validateBill(Map<String, String> targetMaps, Set<String> vouchBill) {
        if (targetMaps.isEmpty()) {
            return Pair.of(null, false);
        }
        // 单据数组
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> entry : targetMaps.entrySet()) {
            String expenseNo = entry.getValue();
            QFilter filter;
            // expense_num may hold several numbers joined by commas: "B01,B02" becomes an IN
            // filter on [B01, B02], while "B01" alone uses equals.
            if (expenseNo.contains(",")) {
                String[] expenseNos = expenseNo.split(",");
                filter = new QFilter("expense_num", QCP.in, Arrays.asList(expenseNos));
            } else {
                filter = new QFilter("expense_num", QCP.equals, expenseNo);
            }
            QFilter serialFilter = new QFilter("serial_no", QCP.equals, entry.getKey());
            // Relations must match both the expense number(s) and this invoice's serial number.
            // All metadata fields of rim_expense_relation are read, though only entityid and
            // expense_id are used.
            DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation",
                    MetadataUtil.getFields("rim_expense_relation"),
                    new QFilter[]{filter, serialFilter});
            for (DynamicObject relation : relations) {
                JSONObject billInfo = new JSONObject();
                // 单据标识
                String entityId = relation.getString("entityid");
                // 如果不在允许生成凭证的范围内，不允许更新
                if (!vouchBill.contains(entityId)) {
                    continue;
                }
                // Each allowed relation becomes its own one-key object {entityid: expense_id}, so
                // the same bill can appear several times if several invoices link to it.
                billInfo.put(relation.getString("entityid"), relation.getString("expense_id"));
                result.add(billInfo);
            }
        }
        return Pair.of(result, true);
    }
}
