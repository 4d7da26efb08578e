/*
 * Pulls incremental invoice data for one tax number and organisation from the gateway behind
 * LqConvertUtil.invokeService. It sends one request per invoice type and per day, and records each
 * attempt in a rim_down_log row. call() builds the day list and request parameters, and send()
 * skips days already logged. saveResult() decodes the base64-gzip payload, maps invoice status,
 * stores the converted invoices through the inherited sync methods, and then downSurplusInvoice()
 * fetches packages 2 onwards. For electronic invoices, applyDownFile() runs on a pool thread and
 * asks RpaFileDownApplyService for files not yet downloaded, grouped by buyer tax number.
 * invoiceDown() and reapply() rerun one day from an existing log row. A log starts at gov_status
 * "6" and becomes "8" when data is stored, or "9" on an empty payload or a failure code.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 乐企增量发票下载结果处理任务类
 *
 */
public class LqIncrementDownResultDealTask extends InvoiceDownService implements Callable<JSONObject> {

    private static final Log LOGGER = LogFactory.getLog(LqIncrementDownResultDealTask.class);

    /**
     * Error codes that isFailErrorCode always treats as final failures; the rim_down config entry
     * lq_zl_fail_codes can add more codes but cannot remove these.
     */
    private static final String[] ERRCODES = { "6901", "6904", "6016", "694033" };

    /**
     * 请求上下文
     */
    private RequestContext rc;

    /**
     * 纳税人识别号-组织
     */
    private String taxNoOrg;

    /**
     * 票种
     */
    private List<String> invoiceTypes;


    /**
     * Direction codes per tax number, keyed by the part of taxNoOrg before the dash; call() only
     * acts on entries equal to "4", and a tax number with no entry throws NullPointerException at
     * the stream call.
     */
    private Map<String, List<String>> inoutMap;

    /**
     * Leaves rc, taxNoOrg, invoiceTypes and inoutMap null; invoiceDown() and reapply() take tax
     * number, org, type and direction from the log row instead of these fields.
     */
    public LqIncrementDownResultDealTask() {
    }

    /**
     * dkType is an inherited field; "5" is the same code applyDownFile() compares against
     * DeductionConstant.getDkType().
     */
    public LqIncrementDownResultDealTask(RequestContext rc, String taxNoOrg, List<String> invoiceTypes, Map<String, List<String>> inoutMap) {
        this.rc = rc;
        this.taxNoOrg = taxNoOrg;
        this.invoiceTypes = invoiceTypes;
        this.inoutMap = inoutMap;
        this.dkType = "5";
    }

    /**
     * Runs under a copy of rc and returns an empty object when taxNoOrg is empty. Otherwise it
     * queries every type and day for direction "4" and then returns a plain success object;
     * per-day outcomes live only in rim_down_log.
     */
    @Override
    public JSONObject call() throws Exception {
        RequestContext.copyAndSet(rc);
        if (StringUtils.isEmpty(taxNoOrg)) {
            return new JSONObject();
        }
        Date nowDate = new Date();
        // Window length comes from config key lq_increment_down_days with 4 as default; zero or a
        // negative value also falls back to 4.
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(4, "lq_increment_down_days");
        if (days < 1) {
            days = 4;
        }
        // Days run from yesterday backwards, so today is never queried: with days = 4 the list
        // holds today minus 1, 2, 3 and 4, each formatted as yyyyMMdd.
        List<String> dateRange = new ArrayList<>(days);
        for (int i = 1; i <= days; i++) {
            String date = DateUtils.format(DateUtils.addDay(nowDate, -i), "yyyyMMdd");
            dateRange.add(date);
        }
        // taxNoOrg must look like "taxNo-orgId": a value without a dash throws
        // ArrayIndexOutOfBoundsException here, and saveResult later parses the org part as a long.
        String taxNo = taxNoOrg.split("-")[0];
        String org = taxNoOrg.split("-")[1];
        List<String> inoutList = inoutMap.get(taxNo);
        // One param object per type is reused for every day and page; later steps overwrite gjrq
        // and packageno on it, which is why packageno is reset before each day.
        for (String type : invoiceTypes) {
            JSONObject param = new JSONObject();
            param.put("nsrsbh", taxNo);
            Long invoiceTypeByAwsType = InvoiceDownloadConstant.getInvoiceTypeByAwsType(type);
            // Customs payment and withholding certificates get their own api_type and no fplx;
            // every other type needs a code from getLqTypeByAwsType or is skipped entirely.
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeByAwsType)) {
                param.put("api_type", "CXZLXZHGJKSXX");
                param.put("hgjkslx", "1");
            }else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceTypeByAwsType)){
                param.put("api_type", "CXZLXZZZSDKDJWSPZXX");
                param.put("kjywrsbh",taxNo);
            } else {
                String lqType = InvoiceDownloadConstant.getLqTypeByAwsType(type);
                if (StringUtils.isEmpty(lqType)) {
                    continue;
                }
                param.put("fplx", lqType);
                param.put("api_type", "CXZLXZFPXX");
            }
            // Only direction "4" is queried here; send() turns it into sjlx "1".
            List<String> collect = inoutList.stream().filter(f -> f.equals("4")).collect(Collectors.toList());
            for (String inout : collect) {
                param.put("packageno", "");
                sendDateList(param, org, invoiceTypeByAwsType, type, inout,dateRange);
            }
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Passes no log row and reapplyFlag false, so send() runs its duplicate check for each day; an
     * empty dateRange sends nothing.
     */
    private void sendDateList(JSONObject param, String org, Long invoiceType, String awsType, String inout,List<String> dateRange) {
        if (CollectionUtils.isNotEmpty(dateRange)) {
            for (String date : dateRange) {
                param.put("gjrq", date);
                param.put("packageno", "");
                send(param, org, invoiceType, awsType, inout, null,false);
            }
        }
    }


    /**
     * 发送到乐企网关查询
     *
     * @param param
     * @return
     */
    private JSONObject send(JSONObject param, String org, Long invoiceType, String awsType, String inout, DynamicObject dynamicObject, boolean reapplyFlag) {
        // Direction "5" is answered with success without a query or a log row.
        if("5".equals(inout)){
            return ResultContant.createSuccessJSONObject();
        }
        // sjlx is "1" for direction "4"; any other direction that gets this far is sent as "2".
        param.put("sjlx", "4".equals(inout) ? "1" : "2");
        // The duplicate check only runs for a first-time daily query: invoiceDown() passes the
        // existing log and reapply() sets reapplyFlag, so both go straight to the gateway.
        if (dynamicObject == null && !reapplyFlag){
            QFilter qFilter = new QFilter("inout","=",inout)
                    .and("tax_no","=",param.getString("nsrsbh"))
                    .and("aws_invoice_type", "=", awsType)
                    .and("invoice_startdate","=", param.getDate("gjrq"))
                    .and("invoice_type","=",invoiceType);
            DynamicObjectCollection downLogs = QueryServiceHelper.query("rim_down_log", "id,gov_status,createtime", qFilter.toArray());
            boolean isExist = false;
            if (CollectionUtils.isNotEmpty(downLogs)){
                for (DynamicObject downLog : downLogs) {
                    // A matching log still at status "6" blocks the day whenever it was created; a
                    // log in any other status blocks it only if its createtime formats the same as
                    // now through DateUtils.format. Example: a day finished yesterday with status
                    // "8" is queried again today and gets a new log row.
                    if ("6".equals(downLog.getString("gov_status"))){
                        isExist = true;
                        break;
                    }
                    Date createTime = downLog.getDate("createtime");
                    if (DateUtils.format(new Date()).equals(DateUtils.format(createTime))) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (isExist){
                return ResultContant.createSuccessJSONObject();
            }
        }

        LOGGER.info("乐企-查询增量发票参数：{}", param);
        JSONObject result = invokeService(param);
        LOGGER.info("乐企-查询增量发票结果：{}", result);
        return saveResult(result, param, invoiceType, awsType, org, inout, dynamicObject);
    }


    /**
     * 保存同步日志
     *
     * @param result
     * @param param
     * @return
     */
    private JSONObject saveResult(JSONObject result, JSONObject param, Long invoiceType, String awsType, String org, String inout, DynamicObject downLog) {
        // Creates the log when none is given and writes the outcome into it; newFlag records that
        // the row is not yet persisted, which matters in the failure-code branch below.
        boolean newFlag = false;
        if (downLog == null) {
            newFlag = true;
            // A new row starts at gov_status "6", apply_step 1, sync_type "2" and total_num 0,
            // with apply, start and end date all set to the queried day gjrq.
            String batchNo = getDownBatchNo();
            downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");// 发票同步日志记录
            downLog.set("batch_no", batchNo);// 下载批次
            downLog.set("createtime", new Date());// 创建时间
            downLog.set("invoice_type", invoiceType); // 发票类型
            downLog.set("aws_invoice_type", awsType);
            downLog.set("apply_date", param.getDate("gjrq"));// 申请日期
            downLog.set("gov_status", "6");// 税局下载状态
            downLog.set("apply_step", 1);// 申请步骤
            downLog.set("inout", inout);
            downLog.set("tax_no", param.getString("nsrsbh"));
            downLog.set("org", Long.parseLong(org));
            downLog.set("download_errcode", "");
            downLog.set("sync_type", "2");
            // 开票开始日期
            downLog.set("invoice_startdate", param.getDate("gjrq"));
            // 开票结束日期
            downLog.set("invoice_enddate", param.getDate("gjrq"));
            downLog.set("total_num", 0);
        }

        // 修改时间
        downLog.set("modifytime", new Date());
        // On success, packagecount gives the number of packages and only package 1 is in this
        // response; sjl carries the invoices as base64 of gzip data.
        if (ErrorType.SUCCESS.getCode().equals(result.get("errcode"))) {
            JSONObject data = result.getJSONObject("data");
            int totalPages = data.getInteger("packagecount");
            String sjl = data.getString("sjl");
            setDescription(downLog, "");// 描述
            String dataResult = "";
            // Any decoding error is swallowed and leaves dataResult empty, which then takes the
            // status "9" branch below instead of throwing.
            try {
                dataResult = CompressHelper.decodeBase64AndGZip(sjl);
            } catch (Exception e) {

            }
            LOGGER.info("解密数据流：{}", dataResult);
            if (StringUtils.isNotEmpty(dataResult)) {
                JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                // The fpztbz status mapping is applied to ordinary invoices only, not to customs
                // or withholding records.
                if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)){
                    supUseDataResult(invoiceArray, awsType, param.getString("nsrsbh"));
                }
                // convertLqInvoice receives the direction already converted, e.g. "4" becomes "1".
                JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray, convertDownDataType(inout));
                try {
                    NewEtaxInOutInvoiceDownServiceImpl downService = new NewEtaxInOutInvoiceDownServiceImpl(false);
                    LOGGER.info("invoiceType-{}, taxno-{}", invoiceType, param.getString("nsrsbh"));
                    // The file request runs on a pool thread with rc copied in, so storing the
                    // data does not wait for it; errors raised while submitting it are only
                    // logged.
                    if (InputInvoiceTypeEnum.isEleInvoice(invoiceType) && downService.isDownFile(param.getString("nsrsbh"))) {
                        ThreadPools.executeOnceIncludeRequestContext("LqIncrementDownResultDealTask-downFile3", () -> {
                            RequestContext.copyAndSet(rc);
                            applyDownFile(downData, invoiceType, param.getString("nsrsbh"));
                        });
                    }
                } catch (Exception e) {
                    LOGGER.info("applyDownFile error: ", e);
                }
                try {
                    // Stores package 1 and marks the log "8" before downSurplusInvoice fetches the
                    // remaining packages onto the same log row and param. Any Throwable here,
                    // including one from later packages, is logged and its message saved as the
                    // description, and the method still returns success.
                    DynamicObject dynamicObject = insertInputOutDataSyncLog(downData, downLog, downLog.getString("batch_no"), org, inout);
                    downSurplusInvoice(dynamicObject, param, totalPages, invoiceType, inout, org);
                } catch (Throwable t) {
                    LOGGER.info("insertInputOutDataSyncLog error: ", t);

                    setDescription(downLog, t.getMessage());
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                }
                return ResultContant.createSuccessJSONObject();
            } else {
                // An empty or undecodable payload closes the log as "9" with download_errcode "4".
                // The original result, whose errcode is still success, is returned.
                downLog.set("gov_status", "9");
                downLog.set("download_errcode", "4");
                setDescription(downLog, "");
                SaveServiceHelper.save(new DynamicObject[]{downLog});
                return result;
            }
        } else {
            // Failure codes end the day as "9", except that a fresh log is returned without
            // saving, so no row exists and the next call() run queries that day again. Other
            // errors save the log with its status unchanged, which is "6" for a new row, and that
            // makes call() skip the day from then on.
            if (isFailErrorCode(result.getString("errcode"))) {
                if (newFlag) {
                    return result;
                }
                downLog.set("gov_status", "9");
            }
            setDescription(downLog, result);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            return result;
        }
    }

    /**
     * 申请下载文件
     */
    public void applyDownFile(JSONArray downData, Long invoiceType, String taxNo) {
        // Requests files for electronic invoices in downData whose stored rim_invoice serial
        // number has no downloaded file yet; empty data or a non-electronic type returns at once.
        if (CollectionUtils.isEmpty(downData) || !InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            LOGGER.info("不存在发票数据或票种非数电票");
            return;
        }
        // 开关配置
        String lqTaxNoStr = ImcConfigUtil.getValue("rim_deduction", "leqi_taxno_down_ele_file");
        String dkType = DeductionConstant.getDkType(taxNo);
        // 乐企税号 或者 在开关税号内
        boolean isLqTaxno = "5".equals(dkType)
                || StringUtils.isNotBlank(lqTaxNoStr) && lqTaxNoStr.contains(taxNo);
        String taxCity = AllEleAuthUtil.getTaxCity(taxNo);
        if (isLqTaxno && StringUtils.isEmpty(taxCity)) {
            LOGGER.info("乐企通道对应的组织配置无城市编码，不下载数电文件");
            return;
        }
        List<String> invoiceNoList = downData.toJavaList(JSONObject.class).stream()
                .filter(t -> StringUtils.isNotBlank(t.get("invoiceNo"))).map(t -> t.getString("invoiceNo"))
                .collect(Collectors.toList());
        // Looks up existing invoices by number only; if two rows share an invoice number, the
        // first row's serial_no is kept in the map.
        QFilter invoiceNoFilter = new QFilter("invoice_no", "in", invoiceNoList);
        DynamicObjectCollection collection =
                QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no,invoice_date,buyer_tax_no," +
                        "invoice_type,serial_no,buyer_name,saler_tax_no,saler_name,total_amount", new QFilter[] {invoiceNoFilter});
        // Starting with an empty map and set lets the loop run when no rim_invoice rows match:
        // every invoice then counts as not downloaded.
        Map<String, String> invoiceNoMap = new HashMap<>(1);
        Set<String> downloadedTaxFileNos = new HashSet<>(1);
        if (CollectionUtils.isNotEmpty(collection)) {
            // 发票号与流水号对应
            invoiceNoMap = collection.stream().collect(Collectors.toMap(k -> k.getString("invoice_no"), v -> v.getString("serial_no"), (k1, k2) -> k1));
            // 已下载的文件集
            Object[] serialNos = collection.stream().map(s -> s.getString("serial_no")).toArray();
            downloadedTaxFileNos = InvoiceDownHelper.getDownloadedTaxFileNos(serialNos);
        }
        Map<String, JSONArray> applyFiles = new HashMap<>(8);
        Date minInvoiceDate = null;
        Date maxInvoiceDate = null;
        for (int i = 0; i < downData.size(); i++) {
            JSONObject invoice = downData.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            String invoiceNo = invoice.getString("invoiceNo");
            // Each field is read through CommonUtils.getJsonValue from either of two key names, so
            // both naming styles of the converted data are accepted.
            String buyerTaxNo =
                    CommonUtils.getJsonValue(invoice, String.class, new String[] {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"});
            Date invoiceDate = invoice.getDate("invoiceDate");
            String buyerName = CommonUtils.getJsonValue(invoice, String.class, new String[] {"buyerName", "purchaserName"});
            String salerTaxNo =
                    CommonUtils.getJsonValue(invoice, String.class, new String[] {"salerTaxNo", "sellerUnifiedSocialCreditCode"});
            String salerName = CommonUtils.getJsonValue(invoice, String.class, new String[] {"sellerName", "salerName"});
            BigDecimal totalAmount =
                    CommonUtils.getJsonValue(invoice, BigDecimal.class, new String[] {"invoiceAmount", "totalAmount"});
            // 不存在已下载的文件中
            if (!downloadedTaxFileNos.contains(invoiceNoMap.get(invoiceNo))
                    && InputInvoiceTypeEnum.isEleInvoice(invoiceType)
                    && invoiceDate != null && !DateUtils.isTimeZero(invoiceDate)
                    && !StringUtils.isEmpty(buyerTaxNo)) {
                // Tracks the earliest and latest qualifying invoice dates, which bound the single
                // RPA request. Example: dates on the 3rd, 1st and 5th give a minimum of the 1st
                // and a maximum of the 5th.
                if (minInvoiceDate == null) {
                    minInvoiceDate = invoiceDate;
                } else {
                    if (minInvoiceDate.compareTo(invoiceDate) > 0) {
                        minInvoiceDate = invoiceDate;
                    }
                }
                if (maxInvoiceDate == null) {
                    maxInvoiceDate = invoiceDate;
                } else {
                    if (maxInvoiceDate.compareTo(invoiceDate) < 0) {
                        maxInvoiceDate = invoiceDate;
                    }
                }
                // Requests are grouped by buyer tax number; fileTypes holds only -1, and
                // invoiceType is sent as the aws type code.
                JSONArray invoices = applyFiles.getOrDefault(buyerTaxNo, new JSONArray());
                JSONObject json = new JSONObject();
                json.put("invoiceNo", invoiceNo);
                json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
                Set<Integer> fileTypes = new HashSet<>(1);
                fileTypes.add(-1);
                json.put("fileTypes", fileTypes);
                json.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
                json.put("buyerTaxNo", buyerTaxNo);
                json.put("buyerName", buyerName);
                json.put("salerTaxNo", salerTaxNo);
                json.put("salerName", salerName);
                json.put("totalAmount", totalAmount);
                json.put("cityCode", taxCity);
                invoices.add(json);
                applyFiles.put(buyerTaxNo, invoices);
            }
        }
        // 提交rpa下载申请
        if (!ObjectUtils.isEmpty(applyFiles)) {
            RpaFileDownApplyService rpaFileDownApplyService = new RpaFileDownApplyService();
            JSONObject result = rpaFileDownApplyService.applyTaxFile(applyFiles, minInvoiceDate, maxInvoiceDate, 0);
            LOGGER.info("乐企-文件下载申请结果: {}", result);
        }
    }

    /**
     * 判断错误码是否为失败错误码
     * @param errcode
     * @return
     */
    private boolean isFailErrorCode(String errcode){
        // The set is rebuilt and the config read on every call; configured codes are added to the
        // four built-in ones.
        Set<String> set = new HashSet<>(Arrays.asList(ERRCODES));
        String errors = RimConfigUtils.getConfig("rim_down", "lq_zl_fail_codes");
        if (StringUtils.isNotEmpty(errors)) {
            set.addAll(CommonUtils.getMultiValues(errors));
        }
        return set.contains(errcode);
    }


    /**
     * 根据发票状态标志设置发票状态
     *
     * @param invoiceArray
     */
    public void supUseDataResult(JSONArray invoiceArray, String invoiceType, String nsrsbh) {
        // Writes invoiceStatus into each element in place: fpztbz "1" or any other unlisted value
        // gives "0", while "2", "3" or "4" give "2".
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            String fpztbz = invoice.getString("fpztbz");
            if ("1".equals(fpztbz)) {
                invoice.put("invoiceStatus", "0");
            } else if ("2".equals(fpztbz) || "3".equals(fpztbz) || "4".equals(fpztbz)) {
                invoice.put("invoiceStatus", "2");
            } else {
                invoice.put("invoiceStatus", "0");
            }
        }
    }

    /**
     * 乐企按页码下载剩余页的发票
     *
     * @param dynamicObject 下载日志
     * @param paramJson    查询参数
     * @param page         总页码
     * @param invoiceType  发票类型
     * @param inout        发票流向
     * @param org          组织
     */
    private void downSurplusInvoice(DynamicObject dynamicObject, JSONObject paramJson, int page, Long invoiceType, String inout, String org) {
        // A packagecount of 0 or 1 means the first response already held everything.
        if (page <= 1) {
            return;
        }
        String awsType = dynamicObject.getString("aws_invoice_type");
        // Fetches packages 2 to page one after another on the shared paramJson. A failed call or
        // empty payload for one package is skipped with no retry and no change to the log.
        // Example: packagecount 3 sends packageno 2, then 3.
        for (int currentPage = 2; currentPage <= page; currentPage++) {
            paramJson.put("packageno", currentPage);
            JSONObject result = invokeService(paramJson);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                if (!ObjectUtils.isEmpty(data)) {
                    String sjl = data.getString("sjl");
                    String dataResult = "";
                    try {
                        dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                    } catch (Exception e) {

                    }
                    LOGGER.info("解密数据流：{}", dataResult);
                    if (StringUtils.isNotEmpty(dataResult)) {
                        JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                        // Here only the customs type skips the fpztbz status mapping.
                        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)){
                            supUseDataResult(invoiceArray, awsType, paramJson.getString("nsrsbh"));
                        }
                        JSONObject resultJson = ResultContant.createSuccessJSONObject();
                        JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray, convertDownDataType(inout));
                        try {
                            NewEtaxInOutInvoiceDownServiceImpl downService = new NewEtaxInOutInvoiceDownServiceImpl(false);
                            if (InputInvoiceTypeEnum.isEleInvoice(invoiceType) && downService.isDownFile(paramJson.getString("nsrsbh"))) {
                                ThreadPools.executeOnceIncludeRequestContext("LqIncrementDownResultDealTask-downFile4", () -> {
                                    RequestContext.copyAndSet(rc);
                                    applyDownFile(downData, invoiceType, paramJson.getString("nsrsbh"));
                                });
                            }
                        } catch (Exception e) {
                            LOGGER.info("applyDownFile error: ", e);
                        }
                        resultJson.put("data", downData);
                        // inout is reassigned on each page; convertDownDataType maps "4" to "1"
                        // and leaves "1" as it is, so later pages see the same value.
                        inout = convertDownDataType(inout);
                        // Stores this package through the parent class's three-argument
                        // insertInputOutDataSyncLog, with the converted invoices placed under data
                        // in a success object.
                        insertInputOutDataSyncLog(dynamicObject, resultJson, inout);
                    }
                }
            }
        }
    }


    /**
     * 调用乐企发票查询服务
     *
     * @param paramJson 参数
     * @return 结果
     */
    private JSONObject invokeService(JSONObject paramJson) {
        // Every gateway call, for the first package and for later ones, passes through this
        // delegate.
        return LqConvertUtil.invokeService(paramJson);
    }


    /**
     * inout转为税局
     *
     * @param inout
     * @return
     */
    private String convertDownDataType(String inout) {
        // Maps direction codes for the tax bureau: "4" to "1" and "5" to "2"; any other value,
        // null included, is returned unchanged.
        if ("4".equals(inout)) {
            inout = "1";
        } else if ("5".equals(inout)) {
            inout = "2";
        }
        return inout;
    }


    /**
     * 处理并保存进销数据
     *
     * @param downData 发票数据
     * @return
     */
    private DynamicObject insertInputOutDataSyncLog(JSONArray downData, DynamicObject downLog, String batchNo, String org, String inout) {
        // Adds the received count to total_num and stores the rows via
        // insertSyncInputOutDataAccount with the fixed codes "5" and "3". The log is set to "8"
        // and saved even when downData is empty, keeping its count. Example: total_num 0 plus 25
        // invoices gives 25.
        int totalNum = downLog.getInt("total_num");
        if (!CollectionUtils.isEmpty(downData)) {
            totalNum += downData.size();
            inout = convertDownDataType(inout);
            insertSyncInputOutDataAccount(downData, batchNo, "5", "3",
                    Long.valueOf(Long.parseLong(org)), inout, downLog);
        }
        downLog.set("gov_status", "8");
        downLog.set("total_num", totalNum);
        SaveServiceHelper.save(new DynamicObject[] {downLog});
        return downLog;
    }

    /**
     * 尝试下载
     * @param dynamicObject 下载日志
     * @param requestContext       请求上下文
     * @param orgId     组织
     * @param taxNo     纳税人识别号
     */
    @Override
    public JSONObject invoiceDown(DynamicObject dynamicObject, RequestContext requestContext, Long orgId, String taxNo) {
        // Retries one day from an existing log row; the row is passed on to send(), so no
        // duplicate check is made and the outcome overwrites that same row.
        Date downDate = dynamicObject.getDate("invoice_startdate");//下载开始日期
        long between = DateUtils.daysBetween(new Date(), downDate);
        // Days 7 or more apart by DateUtils.daysBetween are closed as "9" with code 6904 and a
        // message, without calling the gateway.
        if(between >= 7){
            JSONObject result = ResultContant.createJSONObject("6904", ResManager.loadKDString("申请时间距离今天大于7天", "LqIncrementDownResultDealTask_0","imc-rim-common"));
            dynamicObject.set("gov_status", "9");
            setDescription(dynamicObject, result);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return result;
        }
        return getJsonObject(dynamicObject, taxNo, downDate,false);
    }

    private JSONObject getJsonObject(DynamicObject dynamicObject, String taxNo, Date downDate, boolean reapplyFlag){
        // Rebuilds the query from a log row: org and invoice type default to 0 when their
        // references are empty, and the aws type falls back to the one derived from the invoice
        // type id.
        String date = DateUtils.format(downDate, "yyyyMMdd");
        DynamicObject orgObject = dynamicObject.getDynamicObject("org");
        long org = 0;
        if (orgObject != null) {
            org = orgObject.getLong("id");
        }
        String inout = dynamicObject.getString("inout");
        JSONObject param = new JSONObject();
        param.put("gjrq", date);
        param.put("nsrsbh", taxNo);
        DynamicObject typeObject = dynamicObject.getDynamicObject("invoice_type");
        long invoiceType = 0;
        if (typeObject != null) {
            invoiceType = typeObject.getLong("id");
        }
        String awsType = dynamicObject.getString("aws_invoice_type");
        if (StringUtils.isEmpty(awsType)) {
            awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            param.put("api_type", "CXZLXZHGJKSXX");
        }else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)){
            param.put("api_type", "CXZLXZZZSDKDJWSPZXX");
            param.put("kjywrsbh",taxNo);
        } else {
            String lqType = InvoiceDownloadConstant.getLqTypeByAwsType(awsType);
            param.put("fplx", lqType);
            param.put("api_type", "CXZLXZFPXX");
        }
        // With reapplyFlag the log row is not passed, so send() skips the duplicate check and
        // saveResult creates a fresh row; without it, the given row is updated.
        return send(param, String.valueOf(org), invoiceType, awsType, inout, reapplyFlag ? null :dynamicObject,reapplyFlag);
    }

    /**
     * Queries the row's day again into a new log row and leaves the given row untouched; the 7-day
     * limit only logs and returns here, and the gateway result is discarded.
     */
    public void reapply(DynamicObject dynamicObject){
        String taxNo = dynamicObject.getString("tax_no");
        long id = dynamicObject.getLong("id");
        Date downDate = dynamicObject.getDate("invoice_startdate");//下载开始日期
        long between = DateUtils.daysBetween(new Date(), downDate);
        if(between >= 7){
            LOGGER.info("税号：{}，id: {}, 申请时间距离今天大于7天", taxNo, id);
            return;
        }
        getJsonObject(dynamicObject, taxNo, downDate,true);
    }
}
