/*
 * Updates voucher details for the expense bills that the selected invoices are linked to, using
 * vouchers fetched from the general ledger. operate runs the list-button flow. It checks
 * permission and selection, and requires every selected invoice to carry both an expense number
 * and a voucher number. validateBill then resolves each invoice's bills through
 * rim_expense_relation into entity-to-bill-id pairs. updateVouch groups those pairs by entity,
 * asks the fi/ai DapQueryDataService for voucher ids per bill, reads each gl_voucher row and hands
 * it to saveVoucher, which posts it through AbstractFpzsService. Messages go to the plugin's view
 * only when isPlugin is true.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handler for the "update_vouch" operation; updateVouch is public and takes an isPlugin flag, so
 * it can also run without any view notifications.
 */
public class UpdateVouchService extends InvoiceOperateService
{
    private static Log LOGGER = LogFactory.getLog(UpdateVouchService.class);

    /**
     * Stores the operation type and calling form plugin in fields inherited from
     * InvoiceOperateService; operate and updateVouch read both, so plugin must be set whenever
     * messages are shown.
     */
    public UpdateVouchService(String type, AbstractFormPlugin plugin)
    {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate()
    {
        super.operate();
        if (!checkPermission(type))
        {
            plugin.getView().showTipNotification(ResManager.loadKDString("无更新凭证信息权限",
                    "UpdateVouchService_5", "imc-rim-formplugin", new Object[] {}), 2000);
            return;
        }
        // Only this type runs the flow; any other type stops after the permission check.
        if ("update_vouch".equals(type))
        {
            // The cast assumes a list plugin whose view is an IListView; any other plugin type
            // fails here with a ClassCastException.
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection))
            {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票",
                        "RelayInvoiceService_0", "imc-rim-formplugin", new Object[] {}), 2000);
                return;
            }

            Set<String> vouchBill = null;
            try
            {
                // A failure of the remote call is only logged, leaving vouchBill null, so the
                // check below stops the operation with a tip instead of an exception.
                vouchBill = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getCanBuildVoucherBillNames");
            } catch (Exception e)
            {
                LOGGER.info("DapQueryDataService getCanBuildVoucherBillNames error:", e);
            }
            LOGGER.info("查询允许生成凭证的单据类型集合为:{}", vouchBill);
            if (vouchBill == null)
            {
                plugin.getView().showTipNotification(ResManager.loadKDString("未找到允许生成凭证实体单据集合",
                        "UpdateVouchService_0", "imc-rim-formplugin", new Object[] {}), 2000);
                return;
            }
            Map<String, String> invoiceBillsMap = new HashMap<>(8);
            Object[] primaryKeyValues = selectCollection.getPrimaryKeyValues();
            DynamicObject[] mainInvoices = BusinessDataServiceHelper.load(primaryKeyValues,
                    EntityMetadataCache.getDataEntityType("rim_invoice"));
            Map<String, String> targetMaps = Maps.newHashMap();
            Set<String> tips = new HashSet<>(8);
            // All-or-nothing: an invoice missing either number goes into tips, and any entry there
            // aborts the whole batch before validation. targetMaps is keyed by serial_no for the
            // relation lookup and invoiceBillsMap by invoice_no for the final message, and both
            // keep the raw, possibly comma-separated expense number.
            for (DynamicObject mainInvoice : mainInvoices)
            {
                String expenseNo = mainInvoice.getString("expense_num");
                String vouchNo = mainInvoice.getString("vouch_no");
                if (StringUtils.isEmpty(expenseNo) || StringUtils.isEmpty(vouchNo))
                {
                    tips.add(mainInvoice.getString("invoice_no"));
                    continue;
                }
                targetMaps.put(mainInvoice.getString("serial_no"), expenseNo);
                invoiceBillsMap.put(mainInvoice.getString("invoice_no"), expenseNo);
            }
            if (!tips.isEmpty())
            {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "所选发票中有未关联单据或凭证数据，请检查后重试： %1$s", "UpdateVouchService_1", "imc-rim-formplugin", new Object[] {}), tips.toString()),
                        2000);
                return;
            }
            // The left side holds one-key objects of entity id to bill id; nothing is saved unless
            // the right side is true.
            Pair<JSONArray, Boolean> validateResult = validateBill(targetMaps, vouchBill);
            if (!validateResult.getRight())
            {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "所选发票中有外部单据或外部凭证关联，请检查后重试", "UpdateVouchService_2", "imc-rim-formplugin", new Object[] {}), tips.toString()),
                        2000);
                return;
            }

            updateVouch(validateResult.getLeft(), invoiceBillsMap, true);

            // Reached whenever validation passed, because updateVouch reports its own errors and
            // returns normally.
            BillList billlist = (BillList) plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

    /**
     * Example: billInfos [{"A":"1"},{"A":"2"},{"B":"3"}] groups into {A:[1,2], B:[3]}, so the
     * ledger service is called once per entity and duplicate ids collapse. An exception for any
     * entity ends the whole method without the summary, and vouchers already saved for earlier
     * entities remain saved.
     */
    public void updateVouch(JSONArray billInfos, Map<String, String> invoiceBillsMap, boolean isPlugin)
    {
        Set<String> failBillNos = new HashSet<>(8);
        Map<String, Set<String>> entityExpenseMap = billInfos.stream().map(JSONObject.class::cast)
                .flatMap(jsonObject -> jsonObject.keySet().stream()
                        .map(key -> new AbstractMap.SimpleEntry<>(key, jsonObject.getString(key))))
                .collect(Collectors.groupingBy(AbstractMap.SimpleEntry::getKey, Collectors.mapping(AbstractMap.SimpleEntry::getValue, Collectors.toSet())));
        // Holds bill ids, as strings, with no voucher found; failBillNos holds bill numbers whose
        // save was rejected.
        Set<String> emptyResultBills = new HashSet<>(8);
        for (Map.Entry<String, Set<String>> map : entityExpenseMap.entrySet())
        {
            // 根据单据类型，获取对应关联的凭证
            try
            {
                Set<String> billIds = map.getValue();
                try
                {
                    // 接口传参出现加了entity前缀的 去掉
                    billIds = billIds.stream().map(str -> str.startsWith(map.getKey() + "_") ? str.substring(
                            map.getKey().length() + 1) : str).collect(Collectors.toSet());
                } catch (Exception e)
                {
                    LOGGER.info("存在单据id加了entity前缀的，去掉前缀 error：{}", e);
                }
                // Long.valueOf throws on a non-numeric id, which lands in the outer catch; for key
                // "A", "A_12" was stripped to "12" and becomes 12L here.
                Set<Long> queryFilter = billIds.stream().map(Long::valueOf).collect(Collectors.toSet());
                LOGGER.info("调用总账微服务获取凭证接口参数：{}, {}", map.getKey(), queryFilter);
                // The result maps each bill id to the ids of the vouchers generated from it.
                Map<Long, Set<Long>> result = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("fi", "ai",
                        "DapQueryDataService", "getVoucherInfofromBill", new Object[] {map.getKey(), queryFilter});
                LOGGER.info("调用总账微服务获取凭证接口结果：{}", result);
                // An empty or null answer marks every bill of this entity as having no voucher.
                if (result == null || result.isEmpty())
                {
                    emptyResultBills.addAll(billIds);
                    continue;
                }

                for (Long queriedBillId : queryFilter)
                {
                    // 结果中未返回的单据视为未查询到凭证
                    if (!result.containsKey(queriedBillId))
                    {
                        emptyResultBills.add(queriedBillId + "");
                    }
                }

                for (Map.Entry<Long, Set<Long>> voucherBill : result.entrySet())
                {
                    // A returned bill that was not asked for is also reported as empty, yet its
                    // vouchers are still read and saved below.
                    if (!queryFilter.contains(voucherBill.getKey()))
                    {
                        emptyResultBills.add(voucherBill.getKey() + "");
                    }
                    Set<Long> value = voucherBill.getValue();
                    QFilter idFilter = new QFilter("id", "in", value);
                    DynamicObjectCollection aiBizvouchers = QueryServiceHelper.query("gl_voucher",
                            MetadataUtil.getFields("gl_voucher"), new QFilter[] {idFilter});
                    for (DynamicObject voucher : aiBizvouchers)
                    {
                        // Each voucher is saved separately; one failed save records the bill
                        // number through getBillNo, one query per failure.
                        boolean successFlag = saveVoucher(voucher, voucherBill.getKey());
                        if (!successFlag)
                        {
                            failBillNos.add(getBillNo(voucherBill.getKey()));
                        }
                    }

                }
            } catch (Exception e)
            {
                if (isPlugin)
                {
                    plugin.getView().showErrorNotification(ResManager.loadKDString("处理失败",
                            "H5InvoiceUploadPlugin_3", "imc-rim-formplugin", new Object[] {}));
                }
                LOGGER.info("获取凭证接口出错:", e);
                return;
            }
        }
        LOGGER.info("单据未在总账查询到凭证信息：{}", emptyResultBills);
        if (isPlugin)
        {
            // The no-voucher message takes precedence and returns, so save failures are not shown
            // in that case. It is only skipped when getInvoiceTips matches no invoice.
            if (!emptyResultBills.isEmpty())
            {
                String invoiceTips = getInvoiceTips(emptyResultBills, invoiceBillsMap);
                if (!StringUtils.isEmpty(invoiceTips))
                {
                    plugin.getView()
                            .showSuccessNotification(String.format(ResManager.loadKDString(
                                    "发票： %1$s，未查询到单据关联的凭证信息", "UpdateVouchService_6", "imc-rim-formplugin", new Object[] {}),
                                    invoiceTips, 3000));
                    return;
                }
            }
            // The plain success message appears only when no save failed and no invoice was listed
            // as lacking vouchers.
            if (failBillNos.isEmpty())
            {
                LOGGER.info("操作成功");
                plugin.getView()
                        .showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin", new Object[] {}),
                                3000);
                return;
            }
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("存在凭证更新失败单据： %1$s",
                    "UpdateVouchService_3", "imc-rim-formplugin", new Object[] {}), failBillNos.toString()), 2000);
        }
    }

    // 获取发票关联的单据是否存在询不到凭证的情况
    private String getInvoiceTips(Set<String> emptyResultBills, Map<String, String> invoiceBillsMap)
    {
        LOGGER.info("发票号码-单据编号组合：{}", invoiceBillsMap);
        // Translates the bill ids into bill numbers through rim_expense; when none match, no
        // invoice can be listed and "" is returned.
        DynamicObjectCollection emptyBillNos = QueryServiceHelper.query("rim_expense", "expense_num",
                new QFilter[] {new QFilter("expense_id", "in", emptyResultBills)});
        if (CollectionUtils.isEmpty(emptyBillNos))
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<String> emptyBills = emptyBillNos.stream().map(s -> s.getString("expense_num")).collect(Collectors.toList());
        // An invoice with several bills is listed only if all of them lack vouchers. Example:
        // "B1,B2" with emptyBills [B1] is skipped, with [B1,B2] it is listed. A single-bill
        // invoice is listed when its bill is in the list.
        for (Map.Entry<String, String> entry : invoiceBillsMap.entrySet())
        {
            String invoiceNo = entry.getKey();
            String expenseNo = entry.getValue();
            if (expenseNo.contains(","))
            {
                // 多个单据合并
                String[] expenseNos = expenseNo.split(",");
                if (emptyBills.containsAll(Arrays.asList(expenseNos)))
                {
                    sb.append(invoiceNo).append(",");
                }
            } else
            {
                if (emptyBills.contains(expenseNo))
                {
                    sb.append(invoiceNo).append(",");
                }
            }
        }
        if (!StringUtils.isEmpty(sb.toString()))
        {
            // Drops the trailing comma, so invoices 001 and 002 give "001,002".
            return sb.substring(0, sb.length() - 1);
        }
        return "";
    }

    /**
     * Looks up a bill's number by its id; returns "" when no rim_expense row matches, so such
     * failures show as an empty entry in failBillNos.
     */
    private String getBillNo(Long key)
    {
        DynamicObject object = QueryServiceHelper.queryOne("rim_expense", "expense_no",
                new QFilter[] {new QFilter("expense_id", "=", key + "")});
        if (object != null)
        {
            return object.getString("expense_no");
        }
        return "";
    }

    /**
     * Copies id, billno, bizdate and bookeddate from the gl_voucher row into voucherInfo with a
     * fixed resource of "4", and links it to exactly one bill id. It returns true only for a
     * non-null result whose errcode equals "0000". Exceptions from the service propagate to
     * updateVouch's catch.
     */
    private boolean saveVoucher(DynamicObject row, Long billId)
    {
        Object vouchId = row.get("id");
        Object vouchNo = row.get("billno");
        Object businessDate = row.get("bizdate");
        Object accountDate = row.get("bookeddate");
        JSONObject vouchInfo = new JSONObject();
        vouchInfo.put("vouchId", vouchId);
        vouchInfo.put("vouchNo", vouchNo);
        vouchInfo.put("resource", "4");
        vouchInfo.put("businessDate", businessDate);
        vouchInfo.put("accountDate", accountDate);
        JSONArray expenseIdArray = new JSONArray();
        expenseIdArray.add(billId);
        Map<String, Object> param = Maps.newHashMap();

        param.put("expenseIdArray", expenseIdArray);
        param.put("voucherInfo", vouchInfo);

        AbstractFpzsService service = AbstractFpzsService.newInstance();
        Map<String, Object> result = service.saveVoucher(param);
        if (result != null && ("0000").equals(result.get("errcode")))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns (null, false) on empty input or on any invoice whose bills are all outside
     * vouchBill, so one bad invoice rejects the whole batch.
     */
    private Pair<JSONArray, Boolean> validateBill(Map<String, String> targetMaps, Set<String> vouchBill)
    {
        if (targetMaps.isEmpty())
        {
            return Pair.of(null, false);
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> entry : targetMaps.entrySet())
        {
            String expenseNo = entry.getValue();
            QFilter filter;
            // size is the number of comma-separated bill numbers on the invoice, and 1 when there
            // is no comma.
            int size = 1;
            if (expenseNo.contains(","))
            {
                String[] expenseNos = expenseNo.split(",");
                filter = new QFilter("expense_num", "in", Arrays.asList(expenseNos));
                size = expenseNos.length;
            } else
            {
                filter = new QFilter("expense_num", "=", expenseNo);
            }
            QFilter serialFilter = new QFilter("serial_no", "=", entry.getKey());
            // Matches relation rows on both the bill number or numbers and the invoice serial, so
            // only this invoice's links are read.
            DynamicObjectCollection query = QueryServiceHelper.query("rim_expense_relation",
                    MetadataUtil.getFields("rim_expense_relation"), new QFilter[] {filter, serialFilter});
            int falseNum = 0;
            for (DynamicObject obj : query)
            {
                JSONObject billInfo = new JSONObject();
                String entityId = obj.getString("entityid");
                // 只有1张单据时，该单据必须是允许创建凭证的实体
                if (size == 1 && !vouchBill.contains(entityId))
                {
                    return Pair.of(null, false);
                }
                // 如果超过1张单据，只要有1张单据是允许创建凭证的实体，就不报错
                if (size > 1 && !vouchBill.contains(entityId))
                {
                    falseNum++;
                    continue;
                }
                // Each allowed relation row adds its own one-key object, which updateVouch later
                // groups by entity.
                billInfo.put(obj.getString("entityid"), obj.getString("expense_id"));
                result.add(billInfo);
            }
            // Example: "B1,B2" with both rows outside vouchBill gives falseNum 2 equal to size and
            // is rejected; with one allowed row it passes with that row only. If the query returns
            // no rows, falseNum stays 0 and the invoice passes with nothing added.
            if (falseNum == size)
            {
                return Pair.of(null, false);
            }
        }
        // Reached only when no invoice was rejected; the array may still be empty.
        return Pair.of(result, true);
    }

}
