/*
 * After a tax-number login, submits each organization's cached invoice id lists to
 * ReadyDeductConfirmService and collects the outcome. The five categories are deduction, customs
 * payment deduction, non-deduction, customs payment non-deduction and passenger transport
 * deduction. Success and failure counts, a per-organization message and all returned batch numbers
 * are gathered into one JSON result, which setOperationResult2Cache stores. Before login,
 * small-scale taxpayers are filtered out with a result that counts every organization as failed.
 * The form plugin's page cache is the shared state: its per-organization keys decide which
 * submissions run.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class ReadySelectConfirmLoginOperateService extends DeductionLoginOperateService {

    private static Log LOGGER = LogFactory.getLog(ReadySelectConfirmLoginOperateService.class);

    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, currentOrgId, plugin, consumer);
    }

    @Override
    public boolean beforeLoginDoOperation(String dkType, String taxNo, JSONObject configObj) {
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            JSONArray orgIds = configObj.getJSONArray("orgIds");
            setFilterMsg(taxNo,  orgIds.size(), ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
            return true;
        }
        return false;
    }

    /**
     * Builds a success-shaped result that reports no successes and failNum failures, with the
     * message "taxNo：msg". Callers pass the number of organizations as failNum, so three
     * organizations give failNum 3, not an invoice count.
     */
    private void setFilterMsg(String taxNo, int failNum, String msg) {
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder resultMessage = new StringBuilder();
        resultMessage.append(taxNo).append("：").append(msg).append(ViewUtil.LINE_SEPARATOR);
        resultInfo.put("message", resultMessage.toString());
        resultInfo.put("successNum", 0);
        resultInfo.put("failNum", failNum);
        this.setOperationResult2Cache(resultInfo);
    }

    /**
     * <p>
     *          登录后，需要去执行的操作
     * </p>
     *
     * @param dkType
     * @param taxNo
     * @param configObj
     * @param failMsg
     */
    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder resultMessage = new StringBuilder();
        JSONArray orgIds = configObj.getJSONArray("orgIds");
        // The login failure message stops the run only when this config value is exactly "1". With
        // any other value, a non-empty failMsg is ignored and the submissions below still run.
        String notSelectLoginFail = RimConfigUtils.getConfig("not_select_login_fail");
        if (StringUtils.isNotEmpty(failMsg) && "1".equals(notSelectLoginFail)) {
            setFilterMsg(taxNo,  orgIds.size(), failMsg);
            return;
        }

        //所有组织批量抵扣
        Long org = 0L;
        String orgName="";
        // Holds the organizations whose name header has already been written. Each organization's
        // header then appears once, even when several categories add lines for it.
        Map<Long,String> orgFlagMap= Maps.newHashMap();
        // AtomicInteger is used here as a mutable counter that the helper methods can increase in
        // place.
        AtomicInteger failSumNum = new AtomicInteger();
        AtomicInteger successSumNum = new AtomicInteger();
        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();
        JSONArray batchNoArrTotal = new JSONArray();
        for (int i = 0; i < orgIds.size(); i++) {
            JSONObject orgObj = orgIds.getJSONObject(i);
            org = orgObj.getLong("orgId");
            orgName=orgObj.getString("orgName");
            // Each key is suffixed with the organization id and holds a comma-separated id string.
            // A missing or empty entry means that category is skipped for the organization.
            String deductIds = (String) plugin.getPageCache().get("ready_deduct_cache_" + org);
            String unDeductIds = (String) plugin.getPageCache().get("ready_undeduct_cache_" + org);
            String customDeductIds = (String) plugin.getPageCache().get("custom_ready_deduct_cache_" + org);
            String customUnDeductIds = (String) plugin.getPageCache().get("custom_ready_undeduct_cache_" + org);
            String calcIds = (String) plugin.getPageCache().get("ready_calc_cache_" + org);
            //抵扣
            JSONObject result;
            if (StringUtils.isNotEmpty(deductIds)) {
                // Mode "1" is used for the deduction categories and "4" for the non-deduction
                // ones. A null last argument sends ordinary invoices, and the HGJKS code sends
                // customs payment documents.
                result = rdcs.getBatchSelectDeductAndPush(taxNo, deductIds, "1", org, null);
                // Only errcode "0000" counts as success. On any other code, every submitted id is
                // counted as failed: for example, "11,12,13" splits into 3 failures.
                if ("0000".equals(result.get("errcode"))) {
                    appendSuccessResult(org, failSumNum, successSumNum, resultMessage,orgFlagMap,orgName, result, ResManager.loadKDString("抵扣勾选：", "ReadySelectConfirmLoginOperateService_6", "imc-rim-formplugin"));
                    // Batch numbers from every successful submission are added to one array,
                    // across all organizations and categories.
                    if (!CollectionUtils.isEmpty(result.getJSONArray("batchNoList"))) {
                        batchNoArrTotal.addAll(result.getJSONArray("batchNoList"));
                    }
                } else {
                    appendFailResult(org,failSumNum, resultMessage,orgFlagMap, orgName,result, deductIds.split(",").length, ResManager.loadKDString("抵扣勾选：", "ReadySelectConfirmLoginOperateService_6", "imc-rim-formplugin"));
                }
            }
            //海关缴款书抵扣
            if (StringUtils.isNotEmpty(customDeductIds)) {
                result = rdcs.getBatchSelectDeductAndPush(taxNo, customDeductIds, "1", org, InputInvoiceTypeEnum.HGJKS.getCode());
                if ("0000".equals(result.get("errcode"))) {
                    appendSuccessResult(org, failSumNum, successSumNum, resultMessage,orgFlagMap,orgName, result, ResManager.loadKDString("海关缴款书抵扣勾选：", "ReadySelectConfirmLoginOperateService_7", "imc-rim-formplugin"));
                    if (!CollectionUtils.isEmpty(result.getJSONArray("batchNoList"))) {
                        batchNoArrTotal.addAll(result.getJSONArray("batchNoList"));
                    }
                } else {
                    appendFailResult(org,failSumNum, resultMessage,orgFlagMap, orgName,result, customDeductIds.split(",").length, ResManager.loadKDString("海关缴款书抵扣勾选：", "ReadySelectConfirmLoginOperateService_7", "imc-rim-formplugin"));
                }
            }
            //不抵扣
            if (StringUtils.isNotEmpty(unDeductIds)) {
                // Same call as the deduction branch, with mode "4".
                result = rdcs.getBatchSelectDeductAndPush(taxNo, unDeductIds, "4", org, null);
                if ("0000".equals(result.get("errcode"))) {
                    appendSuccessResult(org, failSumNum, successSumNum, resultMessage,orgFlagMap,orgName, result, ResManager.loadKDString("不抵扣勾选：", "ReadySelectConfirmLoginOperateService_8", "imc-rim-formplugin"));
                    if (!CollectionUtils.isEmpty(result.getJSONArray("batchNoList"))) {
                        batchNoArrTotal.addAll(result.getJSONArray("batchNoList"));
                    }
                } else {
                    appendFailResult(org,failSumNum, resultMessage,orgFlagMap, orgName,result, unDeductIds.split(",").length, ResManager.loadKDString("不抵扣勾选：", "ReadySelectConfirmLoginOperateService_8", "imc-rim-formplugin"));
                }
            }
            //海关缴款书不抵扣
            if (StringUtils.isNotEmpty(customUnDeductIds)) {
                result = rdcs.getBatchSelectDeductAndPush(taxNo, customUnDeductIds, "4", org, InputInvoiceTypeEnum.HGJKS.getCode());
                if ("0000".equals(result.get("errcode"))) {
                    appendSuccessResult(org, failSumNum, successSumNum, resultMessage,orgFlagMap,orgName, result, ResManager.loadKDString("海关缴款书不抵扣勾选：", "ReadySelectConfirmLoginOperateService_9", "imc-rim-formplugin"));
                    if (!CollectionUtils.isEmpty(result.getJSONArray("batchNoList"))) {
                        batchNoArrTotal.addAll(result.getJSONArray("batchNoList"));
                    }
                } else {
                    appendFailResult(org,failSumNum, resultMessage,orgFlagMap, orgName,result, customUnDeductIds.split(",").length, ResManager.loadKDString("海关缴款书不抵扣勾选：", "ReadySelectConfirmLoginOperateService_9", "imc-rim-formplugin"));
                }
            }
            //旅客运输抵扣
            if (StringUtils.isNotEmpty(calcIds)) {
                List<Long> idList = new ArrayList<>(16);
                // Long.valueOf throws NumberFormatException if any cached entry is not numeric,
                // and that ends the whole loop.
                String[] ids = calcIds.split(",");
                for (String id : ids) {
                    idList.add(Long.valueOf(id));
                }
                Date taxPeriod = configObj.getDate("taxPeriod");
                // Transport deduction is keyed only by ids and the configured tax period. Neither
                // taxNo nor org is passed.
                result = rdcs.transportDeduct(idList, "1", taxPeriod);
                if ("0000".equals(result.get("errcode"))) {
                    // On success, all ids count as successes. No message line is added and no
                    // batch numbers are collected.
                    successSumNum.addAndGet(idList.size());
                } else {
                    appendFailResult(org, failSumNum, resultMessage,orgFlagMap, orgName,result, idList.size(), ResManager.loadKDString("旅客运输抵扣：", "ReadySelectConfirmLoginOperateService_11", "imc-rim-formplugin"));
                }
            }
        }
        // The totals cover all organizations and categories processed in the loop.
        resultInfo.put("batchNoList", batchNoArrTotal);
        resultInfo.put("message", resultMessage.toString());
        resultInfo.put("successNum", successSumNum.get());
        resultInfo.put("failNum", failSumNum.get());
        this.setOperationResult2Cache(resultInfo);
    }

    /**
     * Adds the service's own failNum and successNum, so the result must hold both as Integers; a
     * missing key fails on unboxing. Each line of the returned message gets the operation label in
     * front: message "a" + separator + "b" with label L gives the lines "La" and "Lb".
     */
    private void appendSuccessResult(Long orgId, AtomicInteger failSumNum, AtomicInteger successSumNum, StringBuilder resultMessage, Map<Long,String> orgFlagMap, String orgName,
            JSONObject result, String operateName) {
        failSumNum.addAndGet((Integer) result.get("failNum"));
        successSumNum.addAndGet((Integer) result.get("successNum"));
        String deductMessage = (String)result.get("message");
        if (StringUtils.isNotEmpty(deductMessage)) {
        	// The organization header is written only before that organization's first message
        	// line. A success with an empty message writes no header.
        	String s = orgFlagMap.get(orgId);
        	if (null==s) {
        		orgFlagMap.put(orgId, orgName);
        		String format = ResManager.loadKDString("%s :", "ReadySelectConfirmLoginOperateService_5",
						"imc-rim-formplugin");
                resultMessage.append(String.format(format, orgName));
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
			}
            String[] msgs = deductMessage.split(ViewUtil.LINE_SEPARATOR);
            for (int i = 0; i < msgs.length; i++) {
            	resultMessage.append(operateName);
            	resultMessage.append(msgs[i]);
            	resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
        }
    }

    /**
     * 组织信息放到结果的开头
     * @param orgId
     * @param failSumNum
     * @param resultMessage
     * @param orgFlagMap
     * @param orgName
     * @param result
     * @param length
     * @param operateName
     */
    private void appendFailResult(Long orgId, AtomicInteger failSumNum, StringBuilder resultMessage, Map<Long,String> orgFlagMap, String orgName,
                           JSONObject result, int length, String operateName) {
    	// Writes the organization header if it is not yet written, so the failure text follows the
    	// organization name.
    	String s = orgFlagMap.get(orgId);
    	if (null==s) {
    		orgFlagMap.put(orgId, orgName);
    		String format = ResManager.loadKDString("%s :", "ReadySelectConfirmLoginOperateService_5",
					"imc-rim-formplugin");
            resultMessage.append(String.format(format, orgName));
            resultMessage.append(ViewUtil.LINE_SEPARATOR);
		}
        // The failure count is the caller-supplied batch size, not a count taken from the result.
        failSumNum.addAndGet(length);
        // Failure text comes from "description", whereas success text comes from "message".
        String deductMessage = (String)result.get("description");
        resultMessage.append(operateName);
        resultMessage.append(deductMessage);
    }
}
