/*
 * Cancels and processes deduction work one tax number at a time, starting from a JSON map in the
 * page cache under "deduct_tax_no" that maps each tax number to its config ("invoices", "data",
 * "deductibleMode", "noLogin"). operate() walks the map and rejects entries with a blank tax
 * number, no channel or an unsupported refund mode. Entries that need no login go straight to
 * afterLoginDoOperation. Channel "4" goes through loginEleClient, which may open a login page and
 * stop the loop after saving the unfinished entries back to the cache. closedCallBack resumes when
 * that page closes and re-enters operate() for what is left. Every failure is merged into the
 * "operation_result" cache by setOperationResult2Cache, and the showResult consumer runs once the
 * map is empty.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class DeductionLoginOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(DeductionLoginOperateService.class);

    /**
     * Allowed "inout" values: getNewDkType converts the channel only when every record in the
     * config's "data" array has one of these four.
     */
    private static String[] INOUTS = new String[] {"1", "2", "4", "5"};

    /**
     * The default result display goes through the private showResult, which ignores the title and
     * delegates to DeductionUtils.showResult.
     */
    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.showResult = this::showResult;
    }

    /**
     * Lets the caller supply its own result display; it receives the cached "deduct_title" once no
     * tax numbers remain.
     */
    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.showResult = consumer;
    }

    @Override
    public void operate() {
        // 取出待登录的数据
        String cache = plugin.getPageCache().get("deduct_tax_no");
        String title = plugin.getPageCache().get("deduct_title");

        if (StringUtils.isEmpty(cache)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        JSONObject cacheJson = JSONObject.parseObject(cache);
        // A parsed object with no keys is treated the same as a missing cache, so there is nothing
        // to log in for.
        if (ObjectUtils.isEmpty(cacheJson)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        // Collects the tax numbers finished in this pass. They are removed only after the loop,
        // because removing keys while iterating entrySet would break the iteration.
        List<String> list = new ArrayList<>(cacheJson.size());
        LOGGER.info("登录检测税号:{}", cacheJson.keySet());
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            String taxNo = entry.getKey();

            JSONObject configObj = cacheJson.getJSONObject(taxNo);
            JSONArray invoices = configObj.getJSONArray("invoices");
            // The blank check comes after the config lookup so that the blank entry's invoices can
            // still be reported as failures.
            if (StringUtils.isBlank(taxNo)) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ErrorType.TAXNO_NULL.getName());
                continue;
            }

            // 获取收票通道
            String dkType = getNewDkType(taxNo, configObj);
            LOGGER.info("{}收票通道:{}", taxNo, dkType);
            if (StringUtils.isBlank(dkType)) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ErrorType.DKTYPE_NULL.getName());
                continue;
            }
            // Hook for subclasses: returning true marks this tax number as handled and skips it.
            // The base version always returns false.
            boolean b = this.beforeLoginDoOperation(dkType, taxNo, configObj);
            if (b) {
                list.add(taxNo);
                continue;
            }
            // 退税及退税撤销只支持新电子平台和乐企通道，乐企通道不支持退税撤销
            String deductibleMode = configObj.getString("deductibleMode");
            // Only channels "4" and "5" pass here. For example, channel "5" with mode "2"
            // continues, channel "5" with "-2" is rejected, channel "4" passes with either mode,
            // and any other channel is rejected.
            if ("2".equals(deductibleMode) || "-2".equals(deductibleMode)) {
                if (!"5".equals(dkType) && !"4".equals(dkType)) {
                    list.add(taxNo);
                    setCacheTip(taxNo, invoices,
                            ResManager.loadKDString("当前只支持新电子平台和乐企通道进行退税操作", "DeductOperateService_76", "imc-rim-formplugin"));
                    continue;
                } else {
                    if ("5".equals(dkType) && "-2".equals(deductibleMode)) {
                        list.add(taxNo);
                        setCacheTip(taxNo, invoices,
                            ResManager.loadKDString("当前乐企通道不支持退税撤销操作", "DeductOperateService_75", "imc-rim-formplugin"));
                        continue;
                    }
                }
            }

            // 标记为无需登录时直接进行后续操作
            if (Boolean.TRUE.equals(configObj.getBoolean("noLogin"))) {
                // A null message argument means the operation runs as a successful login.
                this.afterLoginDoOperation(dkType, taxNo, configObj, null);
                list.add(taxNo);
                continue;
            }

            // 新电子平台需要登录
            if ("4".equals(dkType)) {
                // The sync choice is stored in the config as "rpa_select_syn" ("1"/"0"), and the
                // non-sync case also sets "notDateSplit", for the later operation to read.
                boolean syncDown = isSyncDown(taxNo);
                configObj.put("rpa_select_syn", syncDown ? "1" : "0");
                if (!syncDown) {
                    configObj.put("notDateSplit", "1");
                }
                boolean isBreak = loginEleClient(cacheJson, list, taxNo, configObj, dkType);
                // True means a login page was opened and the remaining work was already written
                // back to the cache. Returning here skips the cleanup and the result display,
                // leaving closedCallBack to continue.
                if (isBreak) {
                    return;
                }
            } else {
                // 其他通道不需要登录，直接进行后续操作
                this.afterLoginDoOperation(dkType, taxNo, configObj, null);

                list.add(taxNo);
            }
        }
        // Every path through the loop that does not return adds its tax number to the list, so a
        // completed loop always empties the map and shows the result.
        for (String tt : list) {
            cacheJson.remove(tt);
        }
        if (cacheJson.isEmpty()) {
            showResult.accept(title);
        }
    }

    /**
     * Writes one failure line per invoice ("invoice, tax number, reason"), with successNum 0 and
     * failNum equal to the invoice count. For example, three invoices give failNum 3. With no
     * invoices, the message is empty and failNum is 0.
     */
    public void setCacheTip(String taxNo, JSONArray invoices, String messageParam) {
        JSONObject resultParam = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        if (CollectionUtils.isNotEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                message.append(String.format(ResManager.loadKDString("发票：%1$s，税号%2$s，%3$s", "DeductionLoginOperateService_3", "imc-rim-formplugin"),
                        CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo), taxNo, messageParam)).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        resultParam.put("message", message.toString());
        resultParam.put("successNum", 0);
        resultParam.put("failNum", CollectionUtils.isNotEmpty(invoices) ? invoices.size() : 0);
        setOperationResult2Cache(resultParam);
    }

    /**
     * Starts from the configured channel and converts it through
     * InvoiceDownloadConstant.convertLqCollect only when the type is "deduct_login_down_invoice",
     * all inputs are non-empty, the channel is not "5" and every "data" record's inout is in
     * INOUTS. For example, inouts "1","4" convert, while "1","3" keep the original. A missing or
     * empty "data" also converts.
     */
    private String getNewDkType(String taxNo, JSONObject configObj) {
        String dkType = DeductionConstant.getDkType(taxNo);
        if (!"deduct_login_down_invoice".equals(type)) {
            // 只有登录下载发票时才变更收票通道
            return dkType;
        }
        if (ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(dkType) || ObjectUtils.isEmpty(configObj)) {
            return dkType;
        }
        if ("5".equals(dkType)) {
            // 乐企通道直接返回原值
            return dkType;
        }
        JSONArray batchNoList = configObj.getJSONArray("data");
        boolean isCheckDkType = true;
        if (!CollectionUtils.isEmpty(batchNoList)) {
            for (int i = 0; i < batchNoList.size(); i++) {
                JSONObject logConfig = batchNoList.getJSONObject(i);
                // 所有记录的 inout 都在 INOUTS 中时才转换通道
                if (!Arrays.asList(INOUTS).contains(logConfig.getString("inout"))) {
                    isCheckDkType = false;
                    break;
                }
            }
        }
        return isCheckDkType ? InvoiceDownloadConstant.convertLqCollect(taxNo, dkType) : dkType;
    }

    /**
     * Returns true only when a login page was opened. An existing session runs the operation
     * immediately. A failed login is recorded as failure for all the tax number's invoices. In
     * both of these cases the tax number is marked done and false is returned.
     */
    public boolean loginEleClient(JSONObject cacheJson, List<String> list, String taxNo, JSONObject configObj, String dkType) {
        NewEtaxDeductService service = new NewEtaxDeductService(0L);
        JSONObject loginResult = service.login(taxNo);
        JSONObject data = loginResult == null ? null : loginResult.getJSONObject("data");
        if (ResultContant.isSuccess(loginResult)) {
            // The page case stores "loginTaxNo" for closedCallBack and rewrites the cache without
            // the finished entries. The current tax number is not in the list, so it stays in the
            // cache and its config is still there when the page closes.
            if (service.needOpenLoginPage(data)) {
                // 需要扫码等方式登录时，弹出登录窗口
                data.put("taxNo", taxNo);
                service.showLoginPage(data, plugin, type);
                plugin.getPageCache().put("loginTaxNo", taxNo);
                for (String tt : list) {
                    cacheJson.remove(tt);
                }
                plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
                return true;
            } else {
                // 无需打开登录窗口，说明已经登录，直接进行后续操作
                this.afterLoginDoOperation(dkType, taxNo, configObj, null);
                list.add(taxNo);
            }
        } else {
            // A null login result is replaced by the generic login-failure error, so a description
            // is always available for the messages below.
            if (loginResult == null) {
                loginResult = new JSONObject();
                loginResult.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
                loginResult.put("description", ErrorType.ALl_E_LOGIN_FAIL.getName());
            }
            list.add(taxNo);
            JSONObject resultParam = ResultContant.createSuccessJSONObject();
            StringBuilder resultMessage = new StringBuilder();

            JSONArray invoices = configObj.getJSONArray("invoices");
            boolean hasInvoice = CollectionUtils.isNotEmpty(invoices);
            if (hasInvoice) {
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject invoice = invoices.getJSONObject(i);
                    String invoiceCode = invoice.getString("invoiceCode");
                    String invoiceNo = invoice.getString("invoiceNo");
                    resultMessage.append(String.format(ResManager.loadKDString("发票：%1$s，税号%2$s，%3$s", "DeductionLoginOperateService_3", "imc-rim-formplugin"),
                            CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo), taxNo, loginResult.getString("description")))
                            .append(ViewUtil.LINE_SEPARATOR);
                }
            } else {
                // Without invoices, the message is just the login description and failNum stays 0.
                resultMessage.append(loginResult.getString("description"));
            }
            resultParam.put("message", resultMessage.toString());
            resultParam.put("successNum", 0);
            resultParam.put("failNum", hasInvoice ? invoices.size() : 0);
            setOperationResult2Cache(resultParam);
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String taxNo = plugin.getPageCache().get("loginTaxNo");
        String cache = plugin.getPageCache().get("deduct_tax_no");
        String title = plugin.getPageCache().get("deduct_title");
        if (StringUtils.isEmpty(cache)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        JSONObject json = JSONObject.parseObject(cache);
        if (ObjectUtils.isEmpty(json)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        String dkType = "4";
        JSONObject configObj = json.getJSONObject(taxNo);

        if (StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
            this.afterLoginDoOperation(dkType, taxNo, configObj, null);
        } else {
            this.afterLoginDoOperation(dkType, taxNo, configObj, ResManager.loadKDString("登录失败", "DeductionLoginOperateService_1", "imc-rim-formplugin"));
        }

        json.remove(taxNo);
        if (json.isEmpty()) {
            showResult.accept(title);
        } else {
            plugin.getPageCache().put("deduct_tax_no", json.toJSONString());
            // operate() reads back the map just stored, so it continues from the next unfinished
            // tax number.
            operate();
        }
    }

    /**
     * When the result carries "batchNoList", the batch numbers are appended to the cached
     * "batchNolist" and polling settings are cached: entity rim_select_log, field handle_status,
     * statuses "0" and "3", filtered by batch_no. The counts are then added to earlier results.
     * For example, 2 success/1 fail cached plus 0/3 new gives 2/4, and the messages are
     * concatenated.
     */
    protected void setOperationResult2Cache(JSONObject operationRtn) {
        if (operationRtn == null) {
            return;
        }
        JSONArray batchNoArr = operationRtn.getJSONArray("batchNoList");
        IPageCache pageCache = plugin.getPageCache();
        if (!CollectionUtils.isEmpty(batchNoArr)) {
            String batchNoStr = plugin.getPageCache().get("batchNolist");
            LOGGER.info("RimProcessPlugin，cache-batchNolist: {}, new-batchNoArr {}", batchNoStr, batchNoArr.toString());
            JSONArray newBatchArr = new JSONArray();
            if (StringUtils.isNotBlank(batchNoStr)) {
                newBatchArr = JSONArray.parseArray(batchNoStr);
            }
            newBatchArr.addAll(batchNoArr);
            pageCache.put("batchNolist", newBatchArr.toJSONString());
            pageCache.put("entityName", "rim_select_log");
            pageCache.put("statusFieldName", "handle_status");
            pageCache.put("queryFields", "handle_status,id");
            JSONArray handlingStatusArr = new JSONArray();
            handlingStatusArr.add("0");
            handlingStatusArr.add("3");
            pageCache.put("handlingStatusList", handlingStatusArr.toJSONString());
            // 按批次号过滤的字段
            pageCache.put("filterFieldName", "batch_no");
        }
        // 操作结果的保存
        String resultCache = pageCache.get("operation_result");
        JSONObject resultInfo = null;
        int successNum = 0;
        int failNum = 0;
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
        // The errcode is overwritten only by an unsuccessful result, so one failure marks the
        // whole combined result.
        if (!ResultContant.isSuccess(operationRtn)) {
            resultInfo.put("errcode", operationRtn.get("errcode"));
        }
        successNum += operationRtn.getInteger("successNum");
        failNum += operationRtn.getInteger("failNum");
        if (null != operationRtn.get("message")) {
            message.append(operationRtn.get("message"));
        }
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        // A blank combined message leaves any earlier "message" value untouched.
        if (StringUtils.isNotBlank(message.toString())) {
            resultInfo.put("message", message.toString());
        }
        pageCache.put("operation_result", resultInfo.toJSONString());

    }

    /**
     * Default hook never skips a tax number; see its use in operate().
     */
    public boolean beforeLoginDoOperation(String dkType, String taxNo, JSONObject configObj) {
        return false;
    }

    private void showResult(String title) {
        DeductionUtils.showResult(plugin);
    }
}
