/*
 * Confirms all ready-to-select invoices for a tax number in one request. It collects the ids of
 * five ready groups across every org sharing the tax number for the period: VAT deduct, VAT
 * non-deduct, VAT drawback, and two transport calculation groups. The VAT and drawback groups are
 * sent as asyncSelect calls under one shared taskNo, split into customs and other invoices. The
 * transport groups are deducted directly and then logged as a select account. If the statistics
 * status is locked, the VAT deduct and non-deduct groups are dropped, and if nothing else remains
 * the reply becomes the STATISTICS_STATUS_LOCKED error.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

import org.apache.commons.compress.utils.Lists;

public class ReadySelectConfirmService extends AbstractFpdkService {

    private static Log LOGGER = LogFactory.getLog(ReadySelectConfirmService.class);

    public ReadySelectConfirmService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        // 变成date类型
        java.util.Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqJson.getString("taxPeriod"));
        String taxNo = reqJson.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        // Every query below uses these orgs. orgIds.get(0) is later used for the lock check, the
        // DeductService lookup and the logs, so the tax number must map to at least one org.
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);

        ReadyDeductConfirmService confirmService = new ReadyDeductConfirmService();
        // Each query returns a map whose "ids" entry holds the matching invoice ids. An empty map
        // leaves the list null, and the later CollectionUtils checks treat null the same as an
        // empty list.
        Map<String, Object> readyVatDeductInvoices = confirmService.queryDeductReadySelect(orgIds, null, taxNo, taxPeriod,
                InputInvoiceTypeEnum.getDeductionTypes());
        List<Long> readyVatDeductIds = null;
        if (!CollectionUtils.isEmpty(readyVatDeductInvoices)) {
            readyVatDeductIds = (List<Long>) readyVatDeductInvoices.get("ids");
        }
        Map<String, Object> readyVatUnDeductInvoices = confirmService.queryUnDeductReadySelect(orgIds, null, taxNo, taxPeriod, InputInvoiceTypeEnum.getDeductionTypes());
        List<Long> readyVatUnDeductIds = null;
        if (!CollectionUtils.isEmpty(readyVatUnDeductInvoices)) {
            readyVatUnDeductIds = (List<Long>) readyVatUnDeductInvoices.get("ids");
        }

        Map<String, Object> readyVatDrawbackInvoices = confirmService.queryVatDrawBackReadySelect(orgIds, null, taxNo, taxPeriod,
                InputInvoiceTypeEnum.getVatDrawbackTypes());
        List<Long> readyVatDrawbackIds = null;
        if (!CollectionUtils.isEmpty(readyVatDrawbackInvoices)) {
            readyVatDrawbackIds = (List<Long>) readyVatDrawbackInvoices.get("ids");
        }

        Map<String, Object> readyDeductCalcOrdinary = confirmService.queryDeductCalcOrdinary(orgIds, null,
                taxNo, taxPeriod, "2");
        List<Long> readyDeductCalcOrdinaryIds = null;
        if (!CollectionUtils.isEmpty(readyDeductCalcOrdinary)) {
            readyDeductCalcOrdinaryIds = (List<Long>) readyDeductCalcOrdinary.get("ids");
        }
        // Unlike the ordinary transport query, the others group is looked up by orgIds and period
        // only, without taxNo. Both transport queries pass "2".
        Map<String, Object> readyDeductCalcOthers = confirmService.queryDedutCalcOthers(orgIds, null,
                taxPeriod, "2");
        List<Long> readyDeductCalcOthersIds = null;
        if (!CollectionUtils.isEmpty(readyDeductCalcOthers)) {
            readyDeductCalcOthersIds = (List<Long>) readyDeductCalcOthers.get("ids");
        }
        // The request fails with a parameter error only when all five groups are empty. The lock
        // check has not run yet, so a request holding only locked VAT invoices still continues.
        if (CollectionUtils.isEmpty(readyVatDeductIds) && CollectionUtils.isEmpty(readyVatUnDeductIds)
                && CollectionUtils.isEmpty(readyDeductCalcOrdinaryIds) && CollectionUtils.isEmpty(readyDeductCalcOthersIds)
                && CollectionUtils.isEmpty(readyVatDrawbackIds)) {
            return ApiResult.fail(ResManager.loadKDString("没有可确认抵扣的发票", "ReadySelectConfirmService_0", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }
        // One taskNo ties together all select calls and the transport log, and it is returned to
        // the caller so the task can be followed.
        String taskNo = UUID.randomUUID();
        boolean statusLock = false;
        // The lock is checked only when there are VAT deduct or non-deduct ids. Drawback and
        // transport groups are processed whether or not the status is locked.
        if (!CollectionUtils.isEmpty(readyVatDeductIds) || !CollectionUtils.isEmpty(readyVatUnDeductIds)) {
            statusLock = DeductionUtils.checkStatisticsStatus(taxNo, orgIds.get(0));
            if (statusLock) {//若底账处于确认后范围，则增值税勾选不执行
                readyVatDeductIds = null;
                readyVatUnDeductIds = null;
            }
        }
        // asyncConfirm is called directly in this thread. The VAT selects inside it go through
        // asyncSelect, but the transport deduction finishes before the reply below is built.
        asyncConfirm(taskNo, readyVatDeductIds, readyVatUnDeductIds, readyVatDrawbackIds, readyDeductCalcOrdinaryIds, readyDeductCalcOthersIds, taxNo, taxPeriod, orgIds.get(0));
        JSONObject data = new JSONObject();
        data.put("taskNo", taskNo);
        data.put("asyncFlag", "1");
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        //底账锁定，且无运输抵扣和出口退税发票时，返回错误信息
        if (statusLock
                && CollectionUtils.isEmpty(readyDeductCalcOrdinaryIds)
                && CollectionUtils.isEmpty(readyDeductCalcOthersIds)
                && CollectionUtils.isEmpty(readyVatDrawbackIds)) {
            // For example, a locked status with only VAT ids, and every other list empty, gives
            // the locked error. asyncConfirm was still called, but it had nothing to send because
            // both VAT lists had been set to null.
            result = ResultContant.createJSONObject(ErrorType.STATISTICS_STATUS_LOCKED);
        }
        return RimApiHelper.convertApiResult(result);
    }

    /**
     * Runs the VAT selects before the transport deduction, passing both the same taskNo and the
     * first org id.
     */
    private void asyncConfirm(String taskNo, List<Long> readyVatInvoices, List<Long> readyVatUnDeductInvoices,
                              List<Long> readyVatDrawbackInvoices,
                              List<Long> readyDeductCalcOrdinary, List<Long> readyDeductCalcOthers, String taxNo, Date taxPeriod, Long orgId) {
        // 增值税勾选
        handleVatInvoices(taskNo, readyVatInvoices, readyVatUnDeductInvoices, readyVatDrawbackInvoices,
                taxNo, taxPeriod, orgId);
        // 旅客运输抵扣
        handleTransportInvoices(taskNo, readyDeductCalcOrdinary, readyDeductCalcOthers, taxNo, taxPeriod, orgId);
    }


    // 处理增值税发票
    private void handleVatInvoices(String taskNo, List<Long> readyVatInvoices, List<Long> readyVatUnDeductInvoices,
                                   List<Long> readyVatDrawbackInvoices,
                                   String taxNo, Date taxPeriod, Long orgId) {
        // 抵扣勾选
        if (!CollectionUtils.isEmpty(readyVatInvoices)) {
            // Purposes "1", "2" and "3" go with the deduct, non-deduct and drawback lists. Each
            // call is independent, so an empty list does not stop the others.
            selectTaxInvoice(taskNo, readyVatInvoices, taxNo, orgId, "1");
        }
        // 不抵扣勾选
        if (!CollectionUtils.isEmpty(readyVatUnDeductInvoices)) {
            selectTaxInvoice(taskNo, readyVatUnDeductInvoices, taxNo, orgId, "2");
        }
        // 出口退税勾选
        if (!CollectionUtils.isEmpty(readyVatDrawbackInvoices)) {
            selectTaxInvoice(taskNo, readyVatDrawbackInvoices, taxNo, orgId, "3");
        }
    }

    /**
     * Loads the given ids from rim_invoice, keeping only rows with authenticate_flag "4", and
     * splits them into customs (HGJKS) and other invoices. It issues one asyncSelect for each
     * non-empty half, with billType "1" for customs and "0" for the rest. Ids that do not match
     * the flag are skipped without notice, and if none match, nothing is sent.
     */
    private void selectTaxInvoice(String taskNo, List<Long> readyVatInvoices, String taxNo, Long orgId, String deductionPurpose) {
        if (CollectionUtils.isEmpty(readyVatInvoices)) {
            return;
        }
        GxInvoiceService gxInvoiceService = new GxInvoiceService();
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("taskNo", taskNo);
        param.put("asyncFlag", "1");
        // param holds the fields shared by both select requests. Each request copies it with
        // putAll, so the customs billType override does not leak into the other request.
        param.put("selectOperaType", "3");

        DeductService deductService = getDeductService(taxNo, orgId);

        param.put("billType", "0");
        QFilter filte = new QFilter("id", "in", readyVatInvoices);
        QFilter flagfilte = new QFilter("authenticate_flag", "=", "4");
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no," +
                        "org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime," +
                        "purchase_ticket,agric_handle_status,invoice_risk_level", new QFilter[]{filte, flagfilte});
        if (CollectionUtils.isEmpty(invoiceCollection)) {
            return;
        }
        JSONArray vatDeduction = new JSONArray();
        JSONArray hgDeduction = new JSONArray();
        for (DynamicObject mainIvn : invoiceCollection) {
            // The invoice type is compared as a Long against the HGJKS code, and every other type
            // goes into the VAT batch.
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainIvn.get("invoice_type"));
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                hgDeduction.add(DeductionConstant.createSelectJson(mainIvn));
            } else {
                vatDeduction.add(DeductionConstant.createSelectJson(mainIvn));
            }
        }
        //根据勾选类型获取抵扣方式
        String deductibleMode = DeductionConstant.getDeductibleMode(deductionPurpose, "1");
        ApiResult apiResult;
        if (!CollectionUtils.isEmpty(vatDeduction)) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("deductibleMode", deductibleMode);
            selectParam.put("invoices", vatDeduction);
            // The ApiResult is only logged. A failed select neither stops the customs batch nor
            // changes the reply that getResult returns.
            apiResult = gxInvoiceService.asyncSelect(selectParam, taxNo, deductService);
            LOGGER.info("确认勾选增值税抵扣结果:{}-{}", deductionPurpose, JSONObject.toJSONString(apiResult));
        }
        if (!CollectionUtils.isEmpty(hgDeduction)) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("billType", "1");
            selectParam.put("deductibleMode", deductibleMode);
            selectParam.put("invoices", hgDeduction);
            apiResult = gxInvoiceService.asyncSelect(selectParam, taxNo, deductService);
            LOGGER.info("确认勾海关抵扣结果:{}-{}", deductionPurpose, JSONObject.toJSONString(apiResult));
        }
    }


    // 处理运输发票
    private void handleTransportInvoices(String taskNo, List<Long> readyDeductCalcOrdinary, List<Long> readyDeductCalcOthers,
                                         String taxNo, Date taxPeriod, Long orgId) {
        // 合并普通与其他运输工具的计算抵扣发票
        if (readyDeductCalcOrdinary == null) {
            readyDeductCalcOrdinary = Lists.newArrayList();
        }
        if (!CollectionUtils.isEmpty(readyDeductCalcOthers)) {
            readyDeductCalcOrdinary.addAll(readyDeductCalcOthers);
        }
        if (!CollectionUtils.isEmpty(readyDeductCalcOrdinary)) {
            LOGGER.info("开始执行旅客运输抵扣:{}", taxNo);
            QFilter idFilter = new QFilter("id", "in", readyDeductCalcOrdinary);
            // Only invoices whose transport_deduction is "2" are deducted. Ids with other values
            // are dropped without notice.
            QFilter tranFilter = new QFilter("transport_deduction", "=", "2");
            DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice",
                    "serial_no,transport_deduction", new QFilter[]{idFilter, tranFilter});
            if (!CollectionUtils.isEmpty(mainCollection)) {
                List<String> serialNoList = mainCollection.stream()
                        .map(s -> s.getString("serial_no")).collect(Collectors.toList());

                // 运输发票不走异步接口
                String batchNo = UUID.getBatchNoByTaxNo(taxNo);
                DeductInvoiceOperateService service = new DeductInvoiceOperateService();
                service.transportDeductBySerialNo(serialNoList, "1", taxPeriod, "6", batchNo, "1", false);

                // logParam carries the same fields as an async select request, with deductibleMode
                // "6" and handleStatus "1". This records the transport deduction under the same
                // taskNo as the VAT selects.
                JSONObject logParam = new JSONObject();
                logParam.put("taskNo", taskNo);
                logParam.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
                logParam.put("orgId", orgId);
                logParam.put("taxNo", taxNo);
                logParam.put("batchNo", batchNo);
                logParam.put("asyncFlag", "1");
                logParam.put("selectType", "1");
                logParam.put("billType", null);
                logParam.put("selectOperaType", "3");
                logParam.put("deductibleMode", "6");
                logParam.put("handleStatus", "1");

                // 获取发票账
                JSONArray selectAccountList = service.getTransportAccount(serialNoList, batchNo, "6", "3");

                SelectAccountService selectAccountService = new SelectAccountService();
                selectAccountService.asyncSaveSelectLogAndAccount(logParam, selectAccountList);
            }
        }
    }

}
