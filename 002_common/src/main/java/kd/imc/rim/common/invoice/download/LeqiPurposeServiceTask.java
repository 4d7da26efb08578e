/*
 * Queries the Leqi platform for the status of one invoice held in a rim_leqi_purpose record and
 * writes the answer back. call() takes a distributed lock on the record id, restores the caller's
 * request context and passes the loaded record to dealSingle. dealSingle checks the tax number,
 * the channel and the invoice fields, then builds the FPZTXXCX request and invokes the service. On
 * success the returned data goes either to the matching rim_down_input row or to the rim_invoice
 * record, depending on operate_type. The outcome is then recorded on the purpose record through
 * update as a handle_status and a response text.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.UpdatePeriodInvoiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Runs as a Callable for one record id; it returns TRUE whether or not any work was done.
 */
public class LeqiPurposeServiceTask implements Callable<Boolean> {
    private static final Log LOGGER = LogFactory.getLog(LeqiPurposeServiceTask.class);


    /**
     * Context of the submitting thread, copied onto the worker thread in call() so that later
     * service calls, including RequestContext.get() in updateInvoice, see it.
     */
    private RequestContext rc;
    /**
     * Primary key of the rim_leqi_purpose record; it also forms the lock name.
     */
    private Object id;

    public LeqiPurposeServiceTask(RequestContext rc, Object id) {
        this.rc = rc;
        this.id = id;
    }

    /**
     * 查询乐企发票状态信息并更新发票及本表记录
     */
    private void dealSingle(RequestContext rc, DynamicObject dynamicObject) {

        // Only pending records (handle_status "0") are processed, so a duplicate or late task for
        // an already finished id does nothing.
        if (!"0".equals(dynamicObject.getString("handle_status"))) {
            //已处理成功或失败,直接退出
            return;
        }

        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        String taxNo = dynamicObject.getString("buyer_tax_no");
        // The buyer tax number on the record wins; the organisation's tax number is only the
        // fallback.
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (StringUtils.isEmpty(taxNo)) {
            // update(object, description) closes the record as "2" with the PARAM_NULL code, so no
            // retry follows.
            update(dynamicObject, ResManager.loadKDString("发票没有购方税号且所属组织未配置税号", "LeqiPurposeServiceTask_0", "imc-rim-common", new Object[0]));
            return;
        }

        // The channel is resolved per tax number and then adjusted by convertLqCollect; only "5"
        // continues, and any other value closes the record as failed.
        String dkType = DeductionConstant.getDkType(taxNo);
        dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
        if (!"5".equals(dkType)) {
            update(dynamicObject, String.format(ResManager.loadKDString("税号[%1$s]收票通道非乐企平台,请确认该税号是否使用乐企收票通道", "LeqiPurposeServiceTask_1", "imc-rim-common", new Object[0]), taxNo));
            return;
        }
        try {
            JSONObject param = new JSONObject();

            String invoiceCode = dynamicObject.getString("invoice_code");
            // The invoice code is sent only when present; code-less invoices are queried by fphm
            // alone.
            if (StringUtils.isNotEmpty(invoiceCode)) {
                param.put("fpdm", invoiceCode); // 发票代码
            }
            param.put("fphm", dynamicObject.get("invoice_no")); // 发票号码

            String electronicNo = dynamicObject.getString("electronic_no"); // 数电票号码

            // 有数电票号码时，按数电票号码及对应的乐企发票类型查询
            String lqInvoiceType = InputInvoiceTypeEnum.getLqInvoiceType(invoiceType);
            // For the four paper and vehicle types that also carry an electronic number, the query
            // switches to that number with fixed types 85 to 88 and drops fpdm. For example, a
            // SPECIAL_PAPER invoice with an electronic number goes out as fplx "85" with fphm set
            // to the electronic number and no fpdm. Other types keep the mapped type and the
            // original code and number.
            if (StringUtils.isNotEmpty(electronicNo)) {
                if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
                    lqInvoiceType = "85";
                    param.put("fphm", electronicNo);
                    param.remove("fpdm");
                } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
                    lqInvoiceType = "86";
                    param.put("fphm", electronicNo);
                    param.remove("fpdm");
                } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                    lqInvoiceType = "87";
                    param.put("fphm", electronicNo);
                    param.remove("fpdm");
                } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
                    lqInvoiceType = "88";
                    param.put("fphm", electronicNo);
                    param.remove("fpdm");
                }
            }
            // An empty type means getLqInvoiceType had no mapping and no override applied, so the
            // record fails without a service call.
            if (StringUtils.isEmpty(lqInvoiceType)) {
                update(dynamicObject, ResManager.loadKDString("乐企不支持的发票类型", "LeqiPurposeServiceTask_2", "imc-rim-common", new Object[0]));
                return;
            }
            Date invoiceDate = dynamicObject.getDate("invoice_date");
            if (invoiceDate == null) {
                update(dynamicObject, ResManager.loadKDString("发票日期为空", "LeqiPurposeServiceTask_3", "imc-rim-common", new Object[0]));
                return;
            }
            param.put("kprq", DateUtils.format(invoiceDate, "yyyyMMdd")); // 开票日期
            param.put("fplx", lqInvoiceType); // 发票类型
            param.put("api_type", "FPZTXXCX"); // 接口类型
            param.put("nsrsbh", taxNo);

            // 调用结果，判断是否成功
            JSONObject useResult = LqConvertUtil.invokeService(param);

            // The attempt counter is raised in memory before the result is judged; it reaches the
            // database only through the update calls below.
            int handleNum = dynamicObject.getInt("handle_num");
            handleNum++;
            dynamicObject.set("handle_num", handleNum);

            if (ResultContant.isSuccess(useResult)) {
                JSONObject data = useResult.getJSONObject("data");
                // 成功
                String operateType = dynamicObject.getString("operate_type");
                // operate_type "2" sends the data to the rim_down_input staging row; any other
                // value updates rim_invoice.
                if ("2".equals(operateType)) {
                    // 更新下发票
                    updateDownInvoice(dynamicObject, data);
                } else {
                    // 更新正式发票
                    updateInvoice(dynamicObject.getString("serial_no"), dynamicObject.getString("invoice_code"), dynamicObject.getString("invoice_no"), data, orgId);
                }
                // 更新本表
                if (data != null) {
                    // updateInvoice may already have added keys to data, but these three are not
                    // among them.
                    dynamicObject.set("fpyt", data.getString("fpyt"));
                    dynamicObject.set("rzzt", data.getString("rzzt"));
                    dynamicObject.set("fpzt", data.getString("fpzt"));
                }
                // Status "1" marks success, and the stored response reads "[errcode]description".
                update(dynamicObject, "1", useResult.getString("errcode"), useResult.getString("description"), JSONObject.toJSONString(useResult));
            } else {
                // A null response is replaced by a STATUS_TIMEOUT error object, so the errcode and
                // description read below exist.
                if (useResult == null) {
                    // 请求超时
                    useResult = ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT);
                }
                // Failures stay at "0" so that a later task retries. Once handle_num passes 5 the
                // record is closed as "2": a stored count of 5 becomes 6 on this attempt, so a
                // failure here ends the retries.
                String handleStatus = "0";
                if (handleNum > 5) {
                    // 重试次数超过5次，不再重试
                    handleStatus = "2";
                }
                update(dynamicObject, handleStatus, useResult.getString("errcode"), useResult.getString("description"), JSONObject.toJSONString(useResult));
            }
        } catch (Exception e) {
            // Exceptions are logged with the tax number and not rethrown; in that path the purpose
            // record is not saved by this attempt, including the raised handle_num.
            LOGGER.error("乐企用途下载错误" + taxNo, e);
        }
    }

    /**
     * 更新正式发票对应到下发表记录
     *
     * @param dynamicObject
     * @param invoiceJson
     */
    private void updateDownInvoice(DynamicObject dynamicObject, JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return;
        }
        //根据发票信息查询下票表对应数据
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(
                dynamicObject.getString("invoice_code"),
                dynamicObject.getString("invoice_no"));
        String inout = dynamicObject.getString("inout");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        QFilter dataTypeFilter = new QFilter("inout", "=", inout);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        DynamicObject inputTplObject = BusinessDataServiceHelper.loadSingle("rim_down_input",
                "id,invoice_json_tag,sync_status,modifytime,handle_num",
                new QFilter[]{serialNoFilter, dataTypeFilter, invoiceTypeFilter});
        if (inputTplObject == null) {
            return;
        }
        //更新下发表数据同步状态及修改时间
        inputTplObject.set("sync_status", "2");
        inputTplObject.set("modifytime", new Date());
        //更新Json字段数据
        String invoiceStatus = LqConvertUtil.getInvoiceStatus(invoiceJson.getString("fpzt"), invoiceJson.getString("hzsdbs"));
        String riskLevel = LqConvertUtil.getRiskLevel(invoiceJson.getString("ycpzzt"));
        JSONObject dataJson = JSONObject.parseObject(inputTplObject.getString("invoice_json_tag"));
        dataJson.put("invoiceStatus", invoiceStatus);
        dataJson.put("invoiceRiskLevel", riskLevel);

        // 提取，更新发票jsontag中的字段
        CommonUtils.copyData(dataJson, invoiceJson, "fpyt", "rzzt", "xfsyt");

        inputTplObject.set("invoice_json_tag", dataJson.toString());
        //重置重试次数
        inputTplObject.set("handle_num",0);
        ImcSaveServiceHelper.save(inputTplObject);

    }

    /**
     * 更新正式发票
     *
     * @param invoiceJson 乐企返回发票数据
     */
    private void updateInvoice(String serialNo, String invoiceCode, String invoiceNo, JSONObject invoiceJson, Long orgId) {
        if (invoiceJson == null) {
            return;
        }
        // A value of "0" disables the rim_invoice update; any other value, including an unset one,
        // allows it.
        String updateFlag = RimConfigUtils.getConfig("rim_deduction", "leqi_ytcx_update");
        if ("0".equals(updateFlag)) {
            return;
        }
        //根据发票信息查询正式发票
        QFilter noFilter;
        // The serial number is preferred; matching by code and number is a fallback that needs
        // leqi_ytcx_invoiceno set to "1".
        if (StringUtils.isNotEmpty(serialNo)) {
            noFilter = new QFilter("serial_no", "=", serialNo);
        } else {
            // 未开启按发票代码号码更新时不处理
            String flag = RimConfigUtils.getConfig("rim_deduction", "leqi_ytcx_invoiceno");
            if (!"1".equals(flag)) {
                return;
            }
            // A null code is trimmed to empty, so code-less invoices match records stored with an
            // empty code.
            noFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode))
                    .and("invoice_no", "=", invoiceNo);
        }
        // Up to 10 keys are fetched, but only the first one is updated.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{noFilter}, null, 10);
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        //更新Json字段数据
        String invoiceStatus = LqConvertUtil.getInvoiceStatus(invoiceJson.getString("fpzt"), invoiceJson.getString("hzsdbs"));
        String riskLevel = LqConvertUtil.getRiskLevel(invoiceJson.getString("ycpzzt"));
        // These keys are added to the response object itself, which dealSingle reads afterwards
        // for the purpose record.
        invoiceJson.put("invoiceStatus", invoiceStatus);
        invoiceJson.put("invoiceRiskLevel", riskLevel);
        String fpyt = invoiceJson.getString("fpyt");
        String deductionPurpose = LqConvertUtil.getDeductionPurpose(fpyt);
        // fpyt "0" gives "0". When fpyt maps to a deduction purpose, the flag is "2" for fpyt "4"
        // and "1" otherwise, and a non-empty skssq forces "2" and is stored as taxPeriod. With no
        // mapped purpose and fpyt other than "0", the flag stays null. For example, a mapped fpyt
        // other than "4" with no skssq gives "1".
        String authenticateFlag = null;
        if ("0".equals(fpyt)) {
            authenticateFlag = "0";
        }
        if (StringUtils.isNotEmpty(deductionPurpose)) {
            authenticateFlag = "0";
            if ("4".equals(fpyt)) {
                authenticateFlag = "2";
            } else if(StringUtils.isNotEmpty(deductionPurpose)) {
                authenticateFlag = "1";
            }
            invoiceJson.put("deductionPurpose", deductionPurpose);
            String skssq = invoiceJson.getString("skssq");
            if (StringUtils.isNotEmpty(skssq)) {
                authenticateFlag = "2";
                invoiceJson.put("taxPeriod", skssq);
            }
        }
        invoiceJson.put("authenticateFlag", authenticateFlag);
        // RequestContext.get() returns the context that call() set on this thread.
        UpdatePeriodInvoiceTask updateTask = new UpdatePeriodInvoiceTask(RequestContext.get(), idList.get(0), orgId, invoiceJson);
        try {
            // Failures of the update task are swallowed, so the purpose record is still marked
            // successful.
            updateTask.call();
        } catch (Exception e) {
            // 更新失败时忽略
        }
    }

    /**
     * Shorthand for validation failures: status "2", the PARAM_NULL code and no response body.
     */
    private void update(DynamicObject object, String description) {
        update(object, "2", ErrorType.PARAM_NULL.getCode(), description, null);
    }

    private void update(DynamicObject object, String handleStatus, String errcode, String description, String responseBody) {
        object.set("handle_status", handleStatus);
        String response = String.format("[%s]%s", errcode, description);
        object.set("response", response);
        object.set("modifytime", new Date());
        // Saves the whole object, so fields set earlier, such as handle_num, fpyt, rzzt and fpzt,
        // are persisted here as well.
        ImcSaveServiceHelper.save(object);
    }


    @Override
    public Boolean call() throws Exception {
        // The lock name is built per record id so that concurrent tasks for the same id do not
        // both process it; try-with-resources releases the lock.
        try (DLock dLock = DLock.create("leqipurpose" + id, "leqipurpose.lock")) {
            // If another holder has the lock, the record is skipped and TRUE is still returned.
            if (dLock.tryLock()) {
                // The submitter's context is set on this thread before any data access.
                RequestContext.copyAndSet(rc);

                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_leqi_purpose");
                DynamicObject data = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
                dealSingle(rc, data);
            }
        }
        return Boolean.TRUE;
    }
}
