/*
 * Provides the shared steps that concrete download services use to turn downloaded invoice JSON
 * into stored records; subclasses supply the platform-specific invoiceDown. The full-data path
 * runs insertInputOutDataToTmp, then addInvoiceType, then insertSyncInputOutDataAccount. That last
 * method builds a rim_down_account row with getAccountDynamicObject and a rim_down_input row with
 * getInputTplDynamicObject, merging with any saved row, and saves them in one transaction. Other
 * methods build and update rim_down_log rows, decide whether a new application task is needed, and
 * flatten platform invoice payloads into the download format with convertLqInvoice. The protected
 * dkType field is shared state: it switches on purpose-query rows and selects the configured stop
 * error codes.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses are expected to assign login and dkType; the methods here only read dkType.
 */
public abstract class InvoiceDownService {
    private static Log logger = LogFactory.getLog(InvoiceDownService.class);
    // 是否登录
    protected boolean login = false;
    // 抵扣平台
    protected String dkType = "";

    /**
     * Keys that updateNewDeductData copies between two invoice payloads: deduction and
     * authentication flags and times, status, tax period, buyer fields, source, risk level and
     * operate time.
     */
    private static final String[] DEDECT_FIELDS = {
            "checkFlag", "authenticateFlag", "checkAuthenticateFlag", "scanAuthenticateFlag", "selectTime", "scanAuthenticateTime",
            "selectAuthenticateTime", "invoiceStatus", "effectiveTaxAmount", "deductionPurpose", "invoiceStatus",
            "manageStatus", "taxPeriod", "notDeductibleType", "buyerTaxNo", "buyerName", "invoiceSource", "invoiceRiskLevel","operateTime"};
    /**
     * 航空电子客票字段
     */
    private static final String[] AIR_ELE_FIELDS = {
            "gngjbz", "gpdh", "sflzfpbz", "kpsxrq", "yxjzrq", "mfxle", "cyr", "hbh", "xm", "zjhm", "qz", "zwdj", "dzkphm",
            "yzm", "tsxx", "bxf", "xswddh", "tkdw", "sfz",
            "mdz", "hd", "qfsj", "cyrq", "kpjbkplb"};
    /**
     * 铁路电子客票字段
     */
    private static final String[] TRAIN_ELE_FIELDS = {
            "ywlxmc", "cfz",
            "ddz", "cccc", "rq", "cfsj1", "tldzkppzmc", "kttz", "xb1", "cx", "xw", "zfje", "ytje", "yppj", "ypcfz",
            "ypddz", "dzkph"};


    /**
     * 下载/同步发票数据
     *
     * @param log  下载请求日志
     * @param requestContext 请求上下文
     * @return 下载结果信息
     */
    public JSONObject invoiceDown(DynamicObject log, RequestContext requestContext) {
        // Takes the org id from the log's org reference and the tax number from its tax_no, then
        // runs the subclass implementation.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(log.get("org"));
        return invoiceDown(log, requestContext, orgId, log.getString("tax_no"));
    }

    /**
     * 下载/同步发票数据
     *
     * @param log  下载请求日志
     * @param requestContext 请求上下文
     * @param orgId 组织
     * @param taxNo 税号
     * @return 下载结果信息
     */
    public abstract JSONObject invoiceDown(DynamicObject log, RequestContext requestContext, Long orgId, String taxNo);


    /**
     * 处理数电文件申请
     *
     * @param downLog
     */
    public void applyInvoiceFileNew(DynamicObject downLog, String inout, String taxNo, Long orgId) {
        // Creates a follow-up file-application log for a finished list download. It returns
        // without saving on a null log, a blank or unparsable json_tag, no fileBatchNo, a log that
        // already has that task number, a platform type other than "4", an inout other than "1" or
        // "4", or no account rows for the batch.
        if (downLog == null) {
            return;
        }
        String json = downLog.getString("json_tag");
        if (StringUtils.isBlank(json)) {
            return;
        }
        String fileBatchNo = "";
        // 获取申请文件的批次号
        if (StringUtils.isNotEmpty(json)) {
            try {
                // fileBatchNo comes from the log's stored JSON. A parse failure is logged with the
                // batch number and ends the method.
                JSONObject jsonObject = JSONObject.parseObject(json);
                fileBatchNo = jsonObject.getString("fileBatchNo");
            } catch (Exception e) {
                logger.info("解析json_tag出错，批次号：{}", downLog.getString("batch_no"));
                return;
            }
        }
        if (StringUtils.isBlank(fileBatchNo)) {
            logger.info("不存在数电文件批次号，不需要下载文件，批次号：{}", downLog.getString("batch_no"));
            return;
        }
        try {
            // The new log stores fileBatchNo as its taskno (set in getDownLogDynamicObject), so an
            // existing match means this batch already applied. A query exception is only logged,
            // and processing continues as if no match was found.
            QFilter batchNoFilterLog = new QFilter("taskno", QCP.equals, fileBatchNo);
            boolean exists = QueryServiceHelper.exists("rim_down_log", new QFilter[]{batchNoFilterLog});
            if (exists) {
                logger.info("申请日志表已存在对应的申请任务号，不再重复申请");
                return;
            }
        } catch (Exception e) {
            logger.info("异常，{}", e);
        }
        // This local is derived from the tax number and hides the dkType field for the rest of the
        // method.
        String dkType = DeductionConstant.getDkType(taxNo);
        if (!"4".equals(dkType)) {
            return;
        }
        if (!"1".equals(inout) && !"4".equals(inout)) {
            return;
        }
        String batchNo = downLog.getString("batch_no");
        // 查询本批次的下载台账
        QFilter batchNoFilter = new QFilter("batch_no", QCP.equals, batchNo);
        QFilter inoutFilter = new QFilter("data_type_tb", QCP.equals, inout);
        // At least one account row for this batch and direction must exist, so a download that
        // stored nothing creates no file application.
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account",
                "invoice_code,invoice_no,invoice_date", new QFilter[]{batchNoFilter, inoutFilter});
        if (CollectionUtils.isEmpty(accountCollection)) {
            return;
        }
        if (StringUtils.isNotEmpty(fileBatchNo)) {
            // The new log gets a fresh DOWN batch number, taskno = fileBatchNo, total 0, and the
            // source log's sync type and invoice type.
            String applyBatchNo = getDownBatchNo();
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
            DynamicObject fileLog = getDownLogDynamicObject(applyBatchNo, fileBatchNo, orgId, taxNo, 0, downLog.getString("sync_type"), invoiceType);
            // 文件申请状态置为申请中
            fileLog.set("gov_status", "6");
            fileLog.set("download_errcode", "0");
            String awsInvoiceType = downLog.getString("aws_invoice_type");
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            // When the source log has no specific invoice type (0 or less) but lists aws types,
            // only 26, 27, 28 and 29 are kept. For example, a list holding 01, 26 and 28 becomes
            // "26,28". If none survive, an empty string is stored.
            if (StringUtils.isNotBlank(awsInvoiceType) && invoiceType <= 0L) {
                List<String> awsTypeList = CommonUtils.getMultiValues(awsInvoiceType);
                // 全电类型
                Set<String> eleInvocieSet = Sets.newHashSet("26","27","28","29");
                awsTypeList = awsTypeList.stream().filter(t->eleInvocieSet.contains(t)).collect(Collectors.toList());
                awsType = String.join(",",awsTypeList);
            }
            fileLog.set("aws_invoice_type", awsType);
            // 进项输出的数据处理
            String inout2 = "2".equals(inout) ? "8" : "7";
            fileLog.set("inout", inout2);
            // 默认申请成功
            fileLog.set("apply_step", 1);
            fileLog.set("invoice_startdate", downLog.get("invoice_startdate"));
            fileLog.set("invoice_enddate", downLog.get("invoice_enddate"));
            // Saved on its own, with no surrounding transaction.
            SaveServiceHelper.save(new DynamicObject[]{fileLog});
        }
    }

    /**
     * 查询是否需要下载电子发票文件
     *
     * @param taxno
     * @return
     */
    public boolean isDownFile(String taxno) {
        // The answer is cached per tax number as "true" or "false". When no rim_down_init row
        // matches, false is returned without caching, so the query repeats on every call.
        String cacheKey = "down_file_taxno_key" + taxno;
        String cacheValue = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(cacheValue)) {
            return "true".equals(cacheValue);
        }
        QFilter qFilter = new QFilter("userorg.taxpayer_tax_no", QCP.equals, taxno);
        DynamicObject downInitObj = QueryServiceHelper.queryOne("rim_down_init", "down_file", qFilter.toArray());
        if (downInitObj == null) {
            return false;
        } else {
            boolean isDownFile = downInitObj.getBoolean("down_file");
            // The configured minutes are multiplied by 60 for the cache lifetime; 60 is the value
            // passed in alongside the key.
            int mins = InvoiceDownloadConstant.getPageSizeFromConfig(60, "down_file_mins");
            CacheHelper.put(cacheKey, String.valueOf(isDownFile),mins*60);
            return isDownFile;
        }
    }

    // 下载关闭检查
    public boolean checkOffFlag(String type,String taxNo) {
        // There are two switches. A per-type flag of "1" closes downloads of that type for every
        // tax number. Otherwise taxNo is tested with a plain substring check against the
        // configured tax number string.
        String offFlag = RimConfigUtils.getConfig("rim_deduction", "down_off_flag_" + type);
        if ("1".equals(offFlag)) {
            logger.info("下载已配置关闭,请重新配置" + type);
            return true;
        }
        String downOffTaxnos = RimConfigUtils.getConfig("rim_deduction", "down_off_taxnos");
        boolean isDownOff = StringUtils.contains(downOffTaxnos,taxNo);
        if (isDownOff) {
            logger.info("税号{}已关闭下载,请重新配置",taxNo);
        }
        return isDownOff;
    }

    // 同步进项表头数据
    public void insertHeaderSyncAccount(DynamicObject downLog, Date startDate, JSONArray dataArray) {
        // Header sync: each invoice becomes an account row with status "2" and data_type_tb "1",
        // and a template row with inout "1" and data type "1".
        String batchNo = downLog.getString("batch_no");
        String taxNo = downLog.getString("tax_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        List<DynamicObject> syncAccountList = new ArrayList<>(16);
        List<DynamicObject> syncInputTplList = new ArrayList<>(16);
        // 补充缺少的购方信息
        String addFlag = RimConfigUtils.getConfig("rim_deduction", "add_buyer_info");
        String companyName = TenantUtils.getCompanyNameByTaxNo(taxNo);
        Integer totalNum = 0;
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            DeductionUtils.addBuyerInfo(invoice, taxNo, companyName, addFlag);

            // Derived only when absent; for example, invoiceAmount 100.00 plus totalTaxAmount
            // 13.00 gives totalAmount 113.00.
            if (ObjectUtils.isEmpty(invoice.get("totalAmount"))) {
                BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")).
                        add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
                invoice.put("totalAmount", totalAmount);
            }
            // startDate is passed so getAccountDynamicObject can move overdue authenticated
            // invoices from status "2" to "3".
            DynamicObject account = getAccountDynamicObject(invoice, batchNo, "2", "1", startDate, orgId);
            syncAccountList.add(account);

            DynamicObject inputTpl = getInputTplDynamicObject(invoice, "1", "1", orgId);
            syncInputTplList.add(inputTpl);
            totalNum++;
        }
        // The rows and the log's total_num commit together or not at all: any failure marks
        // rollback and rethrows. An empty array saves nothing, not even the log.
        if (!CollectionUtils.isEmpty(syncAccountList)) {
            downLog.set("total_num", totalNum);
            // 批量入库
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
                    SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }


    public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String inout) {
        // Starting from 0, total_num becomes the size of data plus unFinishData. The log is then
        // saved after the row transaction inside insertSyncInputOutDataAccount has finished.
        insertInputOutDataToTmp(downLog, dataJson, inout, 0);
        SaveServiceHelper.save(new DynamicObject[]{downLog});

    }


    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum) {
        // Final rows default to account status "5" and template data type "3".
        insertInputOutDataToTmp(downLog, dataJson, inout, totalNum, "5", "3");
    }

    public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum, String status, String dataType) {
        // data holds finished invoices and unFinishData holds pending ones; either may be absent.
        JSONArray fullDataArray = dataJson.getJSONArray("data");
        JSONArray unFinishDataArray = dataJson.getJSONArray("unFinishData");
        String batchNo = downLog.getString("batch_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        if (!CollectionUtils.isEmpty(fullDataArray)) {
            // 最后一批数据传输了，发票状态改为查询完成
            downLog.set("gov_status", "8");
            // Counts accumulate onto the passed total; for example, 0 + 40 final + 10 pending
            // gives 50.
            totalNum += fullDataArray.size();
            this.addInvoiceType(invoiceType, dataType, fullDataArray);
            this.insertSyncInputOutDataAccount(fullDataArray, batchNo, status, dataType, orgId, inout);
        }
        // 待完成的申请，只保存的状态为4 的数据
        if (!CollectionUtils.isEmpty(unFinishDataArray)) {
            totalNum += unFinishDataArray.size();
            this.addInvoiceType(invoiceType, dataType, unFinishDataArray);
            // Pending rows are always stored with status "4" and data type "2", whatever was
            // passed in; checkunFinishStatus may still change that per invoice.
            this.insertSyncInputOutDataAccount(unFinishDataArray, batchNo, "4", "2", orgId, inout);
            downLog.set("gov_status", "2");
        }
        // The log is only changed in memory here; the caller must save it.
        downLog.set("total_num", totalNum);
        downLog.set("modifytime", new Date());

    }


    /**
     * 增加发票类型
     *
     * @param invoiceType
     * @param dataType
     * @param invoices
     */
    public void addInvoiceType(Long invoiceType, String dataType, JSONArray invoices) {
        // Only data type "4" stamps every invoice with the aws code of the log's invoice type,
        // replacing any invoiceType in the payload. This must run before
        // insertSyncInputOutDataAccount, which reads the invoice type from that key.
        if ("4".equals(dataType) && !CollectionUtils.isEmpty(invoices)) {
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            for (int i = 0; i < invoices.size(); i++) {
                invoices.getJSONObject(i).put("invoiceType", awsType);
            }
        }

    }

    public void insertSyncInputOutDataAccount(JSONArray dataArray, String batchNo, String status, String dataType, Long orgId, String inout) {
        // With no log, downType and taxNo stay empty, so downPurpose is false and no purpose rows
        // are made.
        insertSyncInputOutDataAccount(dataArray, batchNo, status, dataType, orgId, inout, null);
    }

    public void insertSyncInputOutDataAccount(JSONArray dataArray, String batchNo, String status, String dataType, Long orgId, String inout, DynamicObject downLog) {
        List<DynamicObject> syncAccountList = new ArrayList<>(8);
        List<DynamicObject> syncInputTplList = new ArrayList<>(8);
        List<DynamicObject> purposeList = new ArrayList<>(8);
        String downType = "";
        String taxNo = "";
        if (downLog != null) {
            downType = downLog.getString("inout");
            taxNo = downLog.getString("tax_no");
        }
        // Purpose rows need all of these: field dkType "5", the tax number not flagged by
        // isNotQueryLqStatus, and a log inout of "1", "2" or "4".
        boolean flag = InvoiceDownloadConstant.isNotQueryLqStatus(taxNo);
        boolean downPurpose = "5".equals(dkType) && !flag && ("1".equals(downType) || "2".equals(downType) || "4".equals(downType));
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            if (ObjectUtils.isEmpty(invoice)) {
                continue;
            }
            String invoiceStatus = invoice.getString("invoiceStatus");
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            // 正常发票查询是否为不抵扣
            if (downPurpose && "0".equals(invoiceStatus) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                DynamicObject lqPurposeObj = getLqPurposeObj(invoice, invoiceType, orgId, taxNo, inout);
                purposeList.add(lqPurposeObj);
            }
            // The left value becomes the account row status and the right value becomes the
            // template data type.
            Pair<String, String> statusPair = checkunFinishStatus(inout, status, dataType, invoice);
            DynamicObject account = getAccountDynamicObject(invoice, batchNo, statusPair.getLeft(), inout, null, orgId);
            syncAccountList.add(account);
            DynamicObject inputTpl = getInputTplDynamicObject(invoice, inout, statusPair.getRight(), orgId);
            syncInputTplList.add(inputTpl);
        }
        if (!CollectionUtils.isEmpty(syncAccountList)) {
            // Account, template and purpose rows commit together; purpose rows are saved only when
            // there are some.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
                    SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
                    if (!CollectionUtils.isEmpty(purposeList)) {
                        SaveServiceHelper.save(purposeList.toArray(new DynamicObject[purposeList.size()]));
                    }
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    private DynamicObject getLqPurposeObj(JSONObject invoice, Long invoiceType, Long orgId, String taxNo, String inout) {

        // Always a new row with handle_status "0", handle_num 0 and operate_type "2". buyer_tax_no
        // is the downloading tax number, not a value read from the invoice.
        DynamicObject leqiPurpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
        leqiPurpose.set("org", orgId);
        leqiPurpose.set("handle_status", "0");
        leqiPurpose.set("invoice_date", invoice.getDate("invoiceDate"));
        leqiPurpose.set("invoice_code", invoice.getString("invoiceCode"));
        leqiPurpose.set("invoice_no", invoice.getString("invoiceNo"));
        leqiPurpose.set("inout", inout);
        leqiPurpose.set("invoice_type", invoiceType);
        leqiPurpose.set("electronic_no", invoice.getString("etaxInvoiceNo"));
        leqiPurpose.set("buyer_tax_no", taxNo);
        leqiPurpose.set("handle_num", 0);
        leqiPurpose.set("operate_type", "2");
        return leqiPurpose;
    }

    // 进项发票按是否可抵扣来判断是否还在待完成列表中
    private Pair<String, String> checkunFinishStatus(String inout, String status, String dataType, JSONObject invoice) {
        // This applies only to the pending path (inout "1", status "4", data type "2").
        // Non-deductible types keep ("4","2"). Deductible ones whose
        // canBeDeductionForTaxInvoiceByInv check returns anything but "1" become ("5","3"). For
        // example, a pending input invoice whose check returns "0" is stored as status 5, data
        // type 3.
        if ("1".equals(inout) && "4".equals(status) && "2".equals(dataType)) {
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            if (!InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                return Pair.of(status, dataType);
            }
            String flag = DeductionConstant.canBeDeductionForTaxInvoiceByInv(invoice);
            if (!("1".equals(flag))) {
                return Pair.of("5", "3");
            } else {
                return Pair.of(status, dataType);
            }
        } else {
            return Pair.of(status, dataType);
        }
    }


    public DynamicObject getInputTplDynamicObject(JSONObject invoice, String inout, String dataType, Long orgId) {
        // A template row is identified by serial_no, inout and invoice_type. The serial combines
        // the code with a number that getJsonValue reads from invoiceNo, jkshm or
        // customDeclarationNo.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
        Date invoiceDate = invoice.getDate("invoiceDate");
        // For withholding invoices the serial gets a yyyyMMdd suffix, so the same number on
        // different days gives different rows.
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            serialNo = serialNo + DateUtils.format(invoiceDate, "yyyyMMdd");
        }
        QFilter serialNoFilter = new QFilter("serial_no", QCP.equals, serialNo);
        QFilter dataTypeFilter = new QFilter("inout", QCP.equals, inout);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", QCP.equals, invoiceType);

        DynamicObject inputTplObject = null;
        // Rows are ordered by createtime ascending, so index 0 is the oldest match; that row is
        // kept and updated.
        DynamicObjectCollection inputTplObjects = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{serialNoFilter, dataTypeFilter, invoiceTypeFilter}, "createtime");
        if (!CollectionUtils.isEmpty(inputTplObjects)) {
            inputTplObject = BusinessDataServiceHelper.loadSingle(inputTplObjects.get(0).get("id"), "rim_down_input");
            // 更新已保存的数据
            JSONObject oldJson = JSONObject.parseObject(inputTplObject.getString("invoice_json_tag"));
            String syncStatus  = inputTplObject.getString("sync_status");
            String oldDataType = inputTplObject.getString("data_type");
            inputTplObject.getString("fpy_serial_no");
            // Merging applies only to input rows whose sync_status is not "1"; otherwise the new
            // payload replaces the stored one. In the merge calls, the first argument receives the
            // fields copied from the second.
            if ("1".equals(inout) && !"1".equals(syncStatus)) {
                // Saved header data ("1"): new full data ("2") takes the saved deduction fields;
                // other new data takes only status fields.
                if ("1".equals(oldDataType)) {
                    if ("2".equals(dataType)) {
                        // 转化成了发票状态
                        this.updateNewDeductData(invoice, oldJson);
                    } else {
                        // 发票状态变更
                        this.updateInvoiceStatus(invoice, oldJson);
                    }
                    // 格式不能修改
                } else if ("2".equals(oldDataType)){
                    // 格式以已保存的报文为准
                    this.updateNewDeductData(oldJson, invoice);
                    invoice = oldJson;
                    if (!("2".equals(dataType))){
                        dataType = "3";
                    }
                } else {
                    // 状态更新
                    if ("1".equals(dataType)) {
                        this.updateNewDeductData(oldJson, invoice);
                        invoice = oldJson;
                    } else if ("2".equals(dataType)){
                        this.updateNewDeductData(invoice, oldJson);
                    }
                    dataType = "3";
                }
            }
            // Every match except the kept oldest row is deleted by id, so one row remains per key.
            if (inputTplObjects.size() > 1) {
                List<Object> ids = inputTplObjects.stream().map(s -> s.get("id")).collect(Collectors.toList());
                ids.remove(inputTplObject.get("id"));
                DBUtils.deleteByIds("rim_down_input", ids);
            }
        } else {
            inputTplObject = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
        }
        inputTplObject.set("serial_no", serialNo);
        inputTplObject.set("org", orgId);
        // 跟前端发票类型保持一样的code
        inputTplObject.set("invoice_type", invoiceType);
        inputTplObject.set("data_type", dataType);
        inputTplObject.set("inout", inout);
        // Each save sets sync_status "2" and resets handle_num to 0, on both new and existing
        // rows.
        inputTplObject.set("handle_num", 0);
        inputTplObject.set("sync_status", "2");
        if ("1".equals(inout)) {
            // 进项去除密码区
            invoice.remove("cipherArea");
        }
        inputTplObject.set("invoice_json_tag", invoice.toString());
        // An existing row keeps its original createtime; only modifytime moves.
        if (inputTplObject.getDate("createtime") == null) {
            inputTplObject.set("createtime", new Date());
        }
        inputTplObject.set("modifytime", new Date());
        return inputTplObject;
    }

    /**
     * 发票状态同步到新的报文里面
     *
     * @param invoiceTag 待更新的发票报文
     * @param invoiceSrc 已保存的发票报文
     */
    public void updateInvoiceStatus(JSONObject invoiceTag, JSONObject invoiceSrc) {
        // Copies only when the saved payload came from "inputHeader" or "inputInit". Both copy
        // status, risk level and source; "inputInit" also copies authenticateFlag and
        // effectiveTaxAmount.
        if (invoiceTag == null || invoiceSrc == null) {
            return;
        }
        invoiceTag.getString("downResource");
        String downResourceSrc = invoiceSrc.getString("downResource");
        if ("inputHeader".equals(downResourceSrc) || "inputInit".equals(downResourceSrc)) {
            CommonUtils.copyData(invoiceTag, invoiceSrc, "invoiceStatus", "invoiceRiskLevel", "invoiceSource");
            if ("inputInit".equals(downResourceSrc)) {
                CommonUtils.copyData(invoiceTag, invoiceSrc, "authenticateFlag", "effectiveTaxAmount");
            }
        }
    }

    /**
     * 更新发票关键信息到较老的报文中
     *
     * @param invoiceTag
     * @param invoiceNew
     */
    public void updateNewDeductData(JSONObject invoiceTag, JSONObject invoiceNew) {
        // Copies every DEDECT_FIELDS key from invoiceNew into invoiceTag.
        CommonUtils.copyData(invoiceTag, invoiceNew, DEDECT_FIELDS);
    }


    // 获取发票对应的单据
    public DynamicObject getAccountDynamicObject(JSONObject invoice, String batchNo, String status, String inout, Date startDate, Long orgId) {
        // The lookup includes batch_no, so the same invoice in two batches gets two account rows,
        // while a repeat within one batch updates the same row.
        DynamicObject accountObject = null;
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
        // 代扣代缴按开票日期区分
        Date invoiceDate = invoice.getDate("invoiceDate");
        QFilter invoiceDateFilter = null;
        // A withholding invoice with a date is truncated to midnight, its serial gets a yyyyMMdd
        // suffix, and matching is limited to that midnight up to the next one.
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && invoiceDate != null) {
            invoiceDate = DateUtils.trunc(invoiceDate);
            serialNo = serialNo + DateUtils.format(invoiceDate, "yyyyMMdd");
            invoiceDateFilter = new QFilter("invoice_date", QCP.large_equals, invoiceDate);
            invoiceDateFilter.and("invoice_date", QCP.less_than, DateUtils.addDay(invoiceDate,1));
        }
        QFilter batchNoFilter = new QFilter("batch_no", QCP.equals, batchNo);
        QFilter serialNoFilter = new QFilter("serial_no", QCP.equals, serialNo);
        QFilter dataTypeFilter = new QFilter("data_type_tb", QCP.equals, inout);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", QCP.equals, invoiceType);
        accountObject = QueryServiceHelper.queryOne("rim_down_account", "id", new QFilter[]{batchNoFilter, serialNoFilter, dataTypeFilter, invoiceTypeFilter, invoiceDateFilter, invoiceDateFilter});
        if (accountObject != null) {
            accountObject = BusinessDataServiceHelper.loadSingle(accountObject.get("id"), "rim_down_account");
        } else {
            accountObject = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
        }

        // 下载列表设置字段值
        accountObject.set("org", orgId);
        accountObject.set("batch_no", batchNo);
        accountObject.set("serial_no", serialNo);
        accountObject.set("data_type_tb", inout);
        // 跟前端发票类型保持一样的code
        accountObject.set("invoice_type", invoiceType);
        accountObject.set("invoice_code", invoiceCode);
        accountObject.set("invoice_no", invoiceNo);
        Object date = invoice.get("invoiceDate");
        // A Long date is read as epoch milliseconds; other forms go through fastjson's getDate.
        if (date instanceof Long) {
            accountObject.set("invoice_date", new Date((Long) date));
        } else {
            accountObject.set("invoice_date", invoice.getDate("invoiceDate"));
        }
        accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
        BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
        // Tax amount falls back to skje when totalTaxAmount compares equal to zero, so 0 and 0.00
        // both trigger it.
        if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
            totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("skje"));
        }
        accountObject.set("tax_amount", totalTaxAmount);

        String invoiceStatus = invoice.getString("invoiceStatus");
        accountObject.set("invoice_status", invoiceStatus);
        accountObject.set("invoice_source", DeductionUtils.convertInvoiceSource(invoice.getString("invoiceSource")));
        accountObject.set("invoice_risk_level",DeductionUtils.convertInvoiceRiskLevel(invoice.getString("invoiceRiskLevel")));

        accountObject.set("status", status);
        // For input rows, authenticate_flag starts at "0". checkFlag "1" sets "1",
        // checkAuthenticateFlag "1" sets "2", and scanAuthenticateFlag "1" sets "3"; later ones
        // win. Any non-empty authenticateFlag then overrides them all. For example, checkFlag=1
        // with scanAuthenticateFlag=1 and no authenticateFlag gives "3".
        if ("1".equals(inout)) {
            accountObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
            // 默认未勾选
            accountObject.set("authenticate_flag", "0");
            // 底账库返回的数据
            if (StringUtils.isNotEmpty(invoice.getString("checkFlag")) && "1".equals(invoice.getString("checkFlag"))) {
                accountObject.set("authenticate_flag", "1");
            }
            if (StringUtils.isNotEmpty(invoice.getString("checkAuthenticateFlag")) && "1".equals(invoice.getString("checkAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "2");
            }
            if (StringUtils.isNotEmpty(invoice.getString("scanAuthenticateFlag")) && "1".equals(invoice.getString("scanAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "3");
            }

            if (StringUtils.isNotEmpty(invoice.getString("authenticateFlag"))) {
                accountObject.set("authenticate_flag", invoice.getString("authenticateFlag"));
            }

            // selectTime is parsed as yyyy-MM-dd, the two authentication times with DateUtils'
            // default pattern, and taxPeriod as yyyyMM; empty values are stored as null.
            accountObject.set("select_time",  StringUtils.isEmpty(invoice.getString("selectTime")) ? null : DateUtils.stringToDate(invoice.getString("selectTime"), "yyyy-MM-dd"));
            accountObject.set("select_authenticate_time", StringUtils.isEmpty(invoice.getString("selectAuthenticateTime")) ? null : DateUtils.stringToDate(invoice.getString("selectAuthenticateTime")));
            accountObject.set("scan_authenticate_time", StringUtils.isEmpty(invoice.getString("scanAuthenticateTime")) ? null : DateUtils.stringToDate(invoice.getString("scanAuthenticateTime")));
            accountObject.set("tax_period", StringUtils.isEmpty(invoice.getString("taxPeriod")) ? null : DateUtils.stringToDate(invoice.getString("taxPeriod"),"yyyyMM"));
            String deductionPurpose = invoice.getString("deductionPurpose");
            accountObject.set("deduction_purpose", deductionPurpose);
            // not_deductible_type is stored only when the deduction purpose is "2".
            if ("2".equals(deductionPurpose)) {
                accountObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
            }
            accountObject.set("manage_status", invoice.getString("manageStatus"));

            // 逾期时间
            if ("2".equals(status) && startDate != null) {
                String taxPeriod = invoice.getString("taxPeriod");
                if (Integer.parseInt(accountObject.getString("authenticate_flag")) > 1 && StringUtils.isNotEmpty(taxPeriod) && DateUtils.isOverdue(DateUtils.stringToDate(taxPeriod,"yyyyMM"),startDate)) {
                    accountObject.set("status", "3");
                }
            }
        } else if ("9".equals(inout)) {
            accountObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
        } else if ("8".equals(inout)) {
        }

        if (accountObject.getDate("createtime") == null) {
            accountObject.set("createtime", new Date());
        }
        accountObject.set("modifytime", new Date());

        // The row is returned unsaved; callers save it in their own transaction.
        return accountObject;
    }


    /**
     * 下载发票数据
     *
     * @param bodyParam
     * @param orgId
     * @return
     */
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // This version returns null; callers get data only from an override.
        return null;
    }


    public String getDownBatchNo() {
        // Batch numbers come from UUID.getBatchNo with the "DOWN" prefix.
        return UUID.getBatchNo("DOWN");
    }

    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo, Integer totalNum, String syncType) {
        // Invoice type 0 is the value existTask uses when no type is given.
        return getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, totalNum, syncType, 0L);
    }

    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo, Integer totalNum, String syncType, Long invoiceType) {
        DynamicObject downLogDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLogDynamicObject.set("batch_no", batchNo);

        downLogDynamicObject.set("taskno", taskNo);
        downLogDynamicObject.set("org", orgId);
        downLogDynamicObject.set("tax_no", taxNo);
        downLogDynamicObject.set("sync_type", syncType);
        downLogDynamicObject.set("invoice_type", invoiceType);

        // A new log starts with gov_status "3" and apply, create and modify times of now; it is
        // not saved here.
        downLogDynamicObject.set("gov_status", "3");
        // 进项输出都有
        downLogDynamicObject.set("inout", "3");
        downLogDynamicObject.set("total_num", totalNum);
        downLogDynamicObject.set("apply_date", new Date());
        downLogDynamicObject.set("createtime", new Date());
        downLogDynamicObject.set("modifytime", new Date());
        return downLogDynamicObject;
    }

    public String getLockKey(Object lockKey) {
        // The key is the fixed prefix joined with the key's string form; a null key gives a
        // "-null" suffix.
        return "rim.collectinvoicedata-" + lockKey;

    }

    public void setDescription(DynamicObject downLog, JSONObject resultJson) {
        // A null result leaves the log's description as it was.
        if (resultJson != null) {
            String description = resultJson.getString("description");
            setDescription(downLog, description);
        }

    }

    public void setDescription(DynamicObject downLog, String description) {
        // Text longer than 100 characters keeps only its first 100, so 150 characters become 100;
        // empty or null is stored as is.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        downLog.set("description", description);
    }


    protected void cacheLoginFail(String loginKey, int failTimes) {
        // The failure count is cached as a string for the configured lifetime, with 3600 passed
        // alongside the config key.
        int loginFailTimes = InvoiceDownloadConstant.getPageSizeFromConfig(3600, "e_login_fail_times");
        CacheHelper.put(loginKey, String.valueOf(failTimes), loginFailTimes);
    }

    // 乐企发票报文转换为下载数据
    public JSONArray convertLqInvoice(Long invoiceType, String awsType, JSONArray invoiceArray, String inout) {
        // Each element is changed in place before mapping, so the caller's input array is altered
        // too. Every element must be a JSONObject, or the cast throws.
        JSONArray downData = new JSONArray();
        invoiceArray.forEach(f -> {
            JSONObject lqInvoice = (JSONObject) f;
            //电子发票fphm赋值
            if(InvoiceDownloadConstant.isElectricPaper(awsType)){
                lqInvoice.put("etaxInvoiceNo", lqInvoice.get("fphm"));
                lqInvoice.remove("fphm");
            }
            String type = null;
            // The flag comes from whichever of the three keys getJsonValue finds. Y, 0, 2 or 3
            // gives type "0"; N, 1 or 4 gives "1"; anything else stores null.
            String fpztbz = CommonUtils.getJsonValue(lqInvoice, String.class, "sflzfp", "fpztbz", "sflzfpbz");
            if ("Y".equalsIgnoreCase(fpztbz) || "0".equals(fpztbz) || "3".equals(fpztbz) || "2".equals(fpztbz)) {
                type = "0";
            } else if ("N".equalsIgnoreCase(fpztbz) || "1".equals(fpztbz) || "4".equals(fpztbz)) {
                type = "1";
            }
            lqInvoice.put("type", type);


            // Type-specific flattening must run before field mapping, because the mapping reads
            // top-level keys.
            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                converAirEleInvocie(lqInvoice);
            } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                converTrainEleInvocie(lqInvoice);
            }else if(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)){
                convertToll(lqInvoice);
            }

            // 需要把销方的地址和销方电话合并在一起
            this.mergeData(lqInvoice, "xhfdz", "xsfdh");
            // 需要把购方的地址和电话合并在一起
            this.mergeData(lqInvoice, "gmfdz", "gmfdh");
            this.mergeData(lqInvoice, "xsfkhh", "xsfzh");
            this.mergeData(lqInvoice, "gmfkhh", "gmfzh");


            // Fields are mapped to an entity by invoice type, with hwxx as the item list, then
            // round-tripped through a JSON string into a JSONObject.
            Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, lqInvoice, "hwxx");
            // 非字符串类型都有可能出现精度丢失，故使用JSONObject
            JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(entity));

            // The code here comes from the invoiceType parameter, not from the awsType argument.
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));

            // 转换特殊票种标识
            String specialTypeMark = invoice.getString("specialTypeMark");
            invoice.put("specialTypeMark", LqConvertUtil.converSpecialTypeMark(specialTypeMark, awsType));

            // tdyslxDm is copied unchanged from the source payload.
            CommonUtils.copyData(invoice, lqInvoice, "tdyslxDm");

            // 销项复制特定业务要素
            if ("2".equals(inout)) {
                // Only output payloads ("2") keep these business-element keys.
                CommonUtils.copyData(invoice, lqInvoice, "jzfwtdys", "jzfwtdysList", "hwysfwtdysList", "bdcxsfwtdysList", "bdcjyzltdysList",
                        "dsccstdys", "lkysfwtdysList", "ylfwzytdys", "ylfwzytdysList", "ylfwzysftdysList", "ylfwmztdys", "ylfwmztdysList", "tljhlhsgjtdys", "esctdys", "txftdysList");
            }
            downData.add(invoice);
        });
        return downData;
    }

    /**
     * 合并两个字段值
     * 例如：地址与电话合并
     *
     * @param lqInvoice
     * @param name
     * @param name1
     */
    private void mergeData(JSONObject lqInvoice, String name, String name1) {
        if (lqInvoice == null || StringUtils.isBlank(name) || StringUtils.isBlank(name1)) {
            return;
        }
        String data = lqInvoice.getString(name);
        String data1 = lqInvoice.getString(name1);
        if (StringUtils.isNotBlank(data) && StringUtils.isNotBlank(data1)) {
            lqInvoice.put(name, data + ' ' + data1);
        }
    }

    public static void converTrainEleInvocie(JSONObject lqInvoice){
        if (lqInvoice == null) {
            return;
        }
        // The tdys keys are lifted to the top level first.
        JSONObject tdys = lqInvoice.getJSONObject("tdys");
        if (tdys != null) {
            InvoiceConvertService.putAll(lqInvoice, tdys);
        }


        JSONArray hwxx = lqInvoice.getJSONArray("hwxx");
        if (!CollectionUtils.isEmpty(hwxx)) {
            for (int i = 0; i < hwxx.size(); i++) {
                JSONObject item = hwxx.getJSONObject(i);
                String xmmc = item.getString("xmmc");
                if (StringUtils.isBlank(xmmc)) {
                    continue;
                }
                // Only the 票价 item is handled; its sl1 is copied to the top level.
                switch (xmmc) {
                    // 票价税率
                    case "票价":
                        CommonUtils.copyData(lqInvoice, item, "sl1");
                        break;
                    default:
                        break;
                }
            }
        }
        // This runs after the lift, so a ywlxmc that came from tdys is also converted: "1" becomes
        // 退, "0" becomes 售, and other values stay.
        String ywlxmc = lqInvoice.getString("ywlxmc");
        if ("1".equals(ywlxmc)){
            lqInvoice.put("ywlxmc","退");
        }else if ("0".equals(ywlxmc)){
            lqInvoice.put("ywlxmc","售");
        }
    }

    // 航空电子客票转换
    public static void converAirEleInvocie(JSONObject lqInvoice) {
        if (lqInvoice == null) {
            return;
        }
        // hwxx is read before being replaced below, so the fee extraction uses the original items,
        // not the flight segments.
        JSONObject tdys = lqInvoice.getJSONObject("tdys");
        JSONArray hwxx = lqInvoice.getJSONArray("hwxx");

        if (tdys != null) {
            JSONArray tdysmx = tdys.getJSONArray("tdysmx");
            if (!CollectionUtils.isEmpty(tdysmx)) {
                for (int i = 0; i < tdysmx.size(); i++) {
                    JSONObject mx = tdysmx.getJSONObject(i);
                    // 格式化航程的起飞时间
                    mx.put("qfsj", getAirTime(mx.getString("qfsj")));
                }
            }
            // 把明细当作货物信息
            lqInvoice.put("hwxx", tdysmx);
            InvoiceConvertService.putAll(lqInvoice, tdys);
            // 把第一段航程的信息，作为发票的信息
            if (!CollectionUtils.isEmpty(tdysmx)) {
                InvoiceConvertService.putAll(lqInvoice, tdysmx.getJSONObject(0));
            }
        }

        // 起飞时间，格式化一下
        String qfsj = lqInvoice.getString("qfsj");
        // Reformatting an already formatted value is harmless: an 8-character HH:mm:ss value is
        // under 11 characters, so getAirTime returns it unchanged.
        lqInvoice.put("qfsj", getAirTime(qfsj));

        BigDecimal ticketPrice = null;
        // 燃油附加费
        BigDecimal fuelSurcharge = null;
        // 民航发展基金
        BigDecimal airportConstructionFee = null;

        // 其他税费
        BigDecimal otherTotalTaxAmount = null;
        BigDecimal taxRate = null;
        // Amounts are chosen by item name, and the last matching item wins. A missing item leaves
        // its target key unset.
        if (!CollectionUtils.isEmpty(hwxx)) {
            for (int i = 0; i < hwxx.size(); i++) {
                JSONObject item = hwxx.getJSONObject(i);
                String xmmc = item.getString("xmmc");
                if (StringUtils.isBlank(xmmc)) {
                    continue;
                }
                switch (xmmc) {
                    // 票价及税率
                    case "票价":
                        ticketPrice = item.getBigDecimal("je");
                        taxRate = item.getBigDecimal("sl1");
                        break;
                    case "燃油附加费":
                        fuelSurcharge = item.getBigDecimal("je");
                        break;
                    case "民航发展基金":
                        airportConstructionFee = item.getBigDecimal("je");
                        break;
                    case "其他税费":
                        otherTotalTaxAmount = item.getBigDecimal("je");
                        break;
                    default:
                        break;
                }
            }

            if (ticketPrice != null) {
                lqInvoice.put("ticketPrice", ticketPrice);
            }
            if (fuelSurcharge != null) {
                lqInvoice.put("fuelSurcharge", fuelSurcharge);
            }
            if (airportConstructionFee != null) {
                lqInvoice.put("airportConstructionFee", airportConstructionFee);
            }
            if (otherTotalTaxAmount != null) {
                lqInvoice.put("otherTotalTaxAmount", otherTotalTaxAmount);
            }
            if (taxRate != null) {
                lqInvoice.put("taxRate", taxRate);
            }
        }

        String gngjbz = lqInvoice.getString("gngjbz");
        if ("D".equalsIgnoreCase(gngjbz)) {
            lqInvoice.put("gngjbz", "1");
        } else if ("I".equalsIgnoreCase(gngjbz)) {
            lqInvoice.put("gngjbz", "2");
        }
    }

    private static String getAirTime(String qfsj) {
        // Any fraction after '.' is cut. Only values still longer than 10 characters are parsed as
        // yyyy-MM-dd HH:mm:ss and reduced to HH:mm:ss. On a parse failure the original input,
        // fraction included, is returned.
        String newTime = qfsj;
        if (!StringUtils.isEmpty(qfsj)) {
            if (qfsj.indexOf('.') != -1) {
                qfsj = qfsj.substring(0, qfsj.indexOf('.'));
            }
            if (qfsj.length() > 10) {
                // 需要抓取时分秒，作为发票的起飞时间
                try {
                    Date date = DateUtils.stringToDate(qfsj, "yyyy-MM-dd HH:mm:ss");
                    newTime = DateUtils.format(date, "HH:mm:ss");
                } catch (Exception e) {
                    logger.info("数电航空起飞日期格式错误:{}", e.getMessage());
                }
            }
        }
        return newTime;
    }


    public static void convertToll(JSONObject lqInvoice){
        // Applies only when tspz is "07" and items exist; every item then gets zeroTaxRateFlag
        // "2". A null payload throws here, because this method has no null check.
        JSONArray hwxx = lqInvoice.getJSONArray("hwxx");
        if("07".equals(lqInvoice.getString("tspz")) && !CollectionUtils.isEmpty(hwxx)){
            for(int i = 0;i <hwxx.size();i++){
                JSONObject item = hwxx.getJSONObject(i);
                item.put("zeroTaxRateFlag","2");
            }
        }
    }


    // 错误码停止的枚举，需要停止下载任务
    public boolean checkTaskStop(String dkType,JSONObject result) {
        // Stop codes are configured per platform type under rim_down. The result is true only when
        // errcode is non-empty and in that list; an empty type or result gives false.
        if (StringUtils.isEmpty(dkType) || ObjectUtils.isEmpty(result)) {
            return false;
        }
        String errorCode = result.getString("errcode");
        String errors = RimConfigUtils.getConfig("rim_down", "down_stop_codes_" + dkType);
        if (StringUtils.isNotEmpty(errors) && StringUtils.isNotEmpty(errorCode)) {
            List<String> multiValues = CommonUtils.getMultiValues(errors);
            return multiValues.contains(errorCode);
        }
        return false;
    }

    public void saveFailStatus(DynamicObject downLog,JSONObject resultJson) {
        if (resultJson != null) {
            // NEED_LOGIN is stored as error code "12", anything else as "16". A configured stop
            // code then overrides both gov_status and the error code with "7". A null result saves
            // nothing.
            if (ErrorType.NEED_LOGIN.getCode().equals(resultJson.getString("errcode"))) {
                downLog.set("download_errcode", "12");
            } else {
                downLog.set("download_errcode", "16");
            }
            setDescription(downLog, resultJson);

            if (checkTaskStop(dkType,resultJson)) {
                // 有的 短时间内不能操作，暂停服务
                downLog.set("gov_status", "7");
                downLog.set("download_errcode", "7");
            }
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
    }


    // 存在申请中的任务，或者配置时间内已有申请记录，则本次无需再申请
    public boolean existTask(String taxNo, Date startDate, Date endDate,long longType,String syncType,boolean rpaAsync){
        // Matching logs must have the same tax number and sync type, and the exact start and end
        // dates when those are given.
        QFilter taxFilter = new QFilter("tax_no",QCP.equals, taxNo).and("sync_type",QCP.equals, syncType);
        if (startDate != null) {
            taxFilter.and("invoice_startdate", QCP.equals, startDate);
        }
        if (endDate != null) {
            taxFilter.and("invoice_enddate", QCP.equals, endDate);
        }
        if (longType > 0L) {
            taxFilter.and("invoice_type", QCP.equals, longType);
        } else {
            // 未指定发票类型时按0查询
            taxFilter.and("invoice_type", QCP.equals, 0L);
        }
        // 最多取最近15条记录
        DynamicObjectCollection queryDownLogs = QueryServiceHelper.query("rim_down_log", "id,gov_status,createtime, json_tag", taxFilter.toArray(), "createtime desc",15);
        if (CollectionUtils.isEmpty(queryDownLogs)) {
            return false;
        }
        Date nowDate = new Date();
        DynamicObject dynamicObject = null;
        for (DynamicObject queryDownLog : queryDownLogs) {
            // With RPA, only logs whose searchOpt matches the request count. A json_tag that fails
            // to parse is logged and skipped.
            if (rpaAsync) {
                String jsonTag = queryDownLog.getString("json_tag");
                if (kd.imc.rim.common.utils.StringUtils.isNotBlank(jsonTag)) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(jsonTag);
                        JSONObject searchOpt = jsonObject.getJSONObject("searchOpt");
                        if (searchOpt == null) {
                            continue;
                        }
                        // For sync type "8", a log matches when deductFlag is "0"; non-customs
                        // types also need invoiceStatus "-1". A match in status "6" returns true
                        // at once; otherwise the newest match is remembered.
                        if("8".equals(syncType)){
                            boolean sameConditionFlag = false;
                            if(InputInvoiceTypeEnum.HGJKS.getCode().equals(longType)){
                                sameConditionFlag = "0".equals(searchOpt.getString("deductFlag"));
                            }else{
                                sameConditionFlag = "0".equals(searchOpt.getString("deductFlag")) && "-1".equals(searchOpt.getString("invoiceStatus"));
                            }
                            if (sameConditionFlag) {
                                if ("6".equals(queryDownLog.getString("gov_status"))) {
                                    return true;
                                }
                                if (dynamicObject == null){
                                    dynamicObject = queryDownLog;
                                }
                            }
                        }
                        // For sync types "9" and "10", a log matches when deductFlag is "1" or "2"
                        // and deductionPurpose is "-1". A match in status "6" returns true;
                        // otherwise the newest match is remembered.
                        if(("9".equals(syncType) || "10".equals(syncType)) && ("1".equals(searchOpt.getString("deductFlag")) || "2".equals(searchOpt.getString("deductFlag"))) && "-1".equals(searchOpt.getString("deductionPurpose"))){
                            // 同条件的勾选类任务是否正在申请中
                            if(!"6".equals(queryDownLog.getString("gov_status"))){
                                if(dynamicObject == null){
                                    dynamicObject = queryDownLog;
                                }
                            }else{
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        logger.info("日志表json_tag字符串存储异常", e);
                    }
                }
            } else {
                // Without RPA, any of the examined logs in status "6" means an application is
                // still running.
                if ("6".equals(queryDownLog.getString("gov_status"))) {
                    return true;
                }
            }
        }
        // With RPA and no matching log, the time window below is skipped.
        if (rpaAsync && dynamicObject == null) {
            logger.info("rpa表头任务，没有申请中的记录");
            return false;
        }
        // Time window: RPA uses the newest matching log, others the newest log overall. The result
        // is true while now is at or before createtime plus the configured hours, with 12 passed
        // alongside the key. For example, a log created at 10:00 with 12 hours blocks new tasks
        // until 22:00 inclusive.
        Date createtime = dynamicObject != null ? dynamicObject.getDate("createtime") : queryDownLogs.get(0).getDate("createtime");

        if (createtime != null) {
            int hours = InvoiceDownloadConstant.getPageSizeFromConfig(12, "taxperiod_down_hours");
            Date date = DateUtils.addHour(createtime, hours);
            if (nowDate.compareTo(date) <= 0) {
                return true;
            }
        }
        return false;
    }
}
