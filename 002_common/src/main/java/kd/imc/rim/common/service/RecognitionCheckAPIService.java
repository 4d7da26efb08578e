/*
 * Takes one invoice file, given as base64 or as a download address with a file type code, stores
 * it, runs recognition and checking, and returns one JSON row per invoice or per attachment page.
 * execute validates the request, stores the file through upFile and builds a business-parameter
 * object. It then tries up to three processors in turn: the electronic accounting voucher service,
 * the XML parser for type "9", and the general recognition service. Each runs only while the
 * previous errcode is not "0000". Recognized invoices go through verify, addErrorCode and
 * mixFinalInfo; when only attachments come back, each is saved as a type "11" record. Every
 * failure leaves execute as a MsgException.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no per-request state; its only fields are the logger and the shared instance, so each call
 * works only on its arguments and locals.
 */
public class RecognitionCheckAPIService {

    private static Log logger = LogFactory.getLog(RecognitionCheckAPIService.class);

    /**
     * Created on the first getInstance call and reused by all later calls.
     */
    private static  RecognitionCheckAPIService service;

    /**
     * The check and the creation run under the class lock, so two threads making the first call at
     * the same time still end up with a single instance.
     */
    public static final RecognitionCheckAPIService getInstance(){
        synchronized (RecognitionCheckAPIService.class){
            if(service == null){
                service = new RecognitionCheckAPIService();
            }
        }
        return service;
    }

    /**
     * Besides the fields bound into RecognitionCheckParam, the raw request supplies orgId,
     * orgNumber, taxNo, collect_type, resource, notCheck, billType and billId. The result is
     * either the verified invoice rows or the saved attachment rows.
     */
    public JSONArray execute(JSONObject data) {
        try {
            long start = System.currentTimeMillis();
            // This MsgException, like every MsgException raised in the try block, is caught below
            // and rethrown with the same code and message.
            if (data == null) throw new MsgException(ErrorType.EMPTY_PARAM);
            RecognitionCheckParam rcParam = JSONObject.toJavaObject(data, RecognitionCheckParam.class);
            // Must run before upFile, which assumes that either base64 or fileDownUrl is present
            // and that fileType is one of the accepted codes.
            checkParam(rcParam);

            //上传文件
            String fileName = fileName(rcParam.getFileType());
            // The left side is the stored path. The right side holds bytes only when the filebyte
            // config is "1", and for URL input only when the file was freshly downloaded.
            Pair<String, byte[]> filePair = upFile(rcParam, fileName);
            String fileUrl = filePair.getLeft();
            JSONObject businessParam = getBusinessParam(data);
            // May be null; the processors receive the same object either way.
            businessParam.put("fileByte", filePair.getRight());
            // Always set, because getBusinessParam falls back to the request context's org when no
            // positive org id is found.
            Long orgId = businessParam.getLong("org_id");
            String billType = data.getString("billType");
            String billId = data.getString("billId");

            //发票云识别查验
            JSONObject invoiceResult = new JSONObject();
            String fileType = rcParam.getFileType();
            // Only these exact codes try the voucher path first; the text types "pdf" and "ofd"
            // skip it and go straight to the general recognition step.
            List<String> isNeedDealFileTypeList = Arrays.asList(new String[]{"10", "4", "1"});
            boolean isNeedDeal = isNeedDealFileTypeList.contains(fileType);
            //这些文件类型先尝试按电子会计凭证处理
            if (isNeedDeal) {
                ElectAccVoucherService electAccVoucherService = new ElectAccVoucherService();
                invoiceResult = electAccVoucherService.dealVoucher(fileUrl, fileName, orgId, businessParam, null);
            }
            // Type "9" is never in the voucher list, so the XML path always runs for "9" and never
            // for any other type.
            if (!"0000".equals(invoiceResult.getString("errcode"))) {
                if ("9".equals(rcParam.getFileType())) {
                    logger.info("【发票云API】识别查验(数电票XML文件解析)，文件处理耗时{}，文件{}", (System.currentTimeMillis() - start), fileUrl);
                    invoiceResult = EInvoiceZipXmlDealService.analysisAndCheckSave(fileUrl, fileName, businessParam.getLong("org_id"), businessParam, null);
                    logger.info("【发票云API】识别查验(数电票XML文件解析)，文件处理耗时{}，结果{}", (System.currentTimeMillis() - start), invoiceResult);
                }
            }
            // This is the fallback for every file that no earlier step handled with "0000". For
            // example, type "2" skips both earlier branches and lands here directly.
            if (!"0000".equals(invoiceResult.getString("errcode"))) {
                logger.info("【发票云API】识别查验，文件处理耗时{}，文件{}", (System.currentTimeMillis() - start), fileUrl);
                invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(fileUrl, fileName, null, businessParam);
                logger.info("【发票云API】识别查验，识别查验耗时{},结果：{}", (System.currentTimeMillis() - start), invoiceResult);
            }

            //invoiceResult 处理
            JSONArray recognitionResultData = new JSONArray();
            // A non-success result becomes a MsgException carrying the processor's own errcode and
            // description, so the caller sees that code rather than "9999".
            if (!ResultContant.isSuccess(invoiceResult)) {
                throw new MsgException(invoiceResult.getString("errcode"), invoiceResult.getString("description"));
            }
            JSONArray invoiceArray = invoiceResult.getJSONArray("data");
            if(invoiceArray != null){
                recognitionResultData.addAll(invoiceArray);
            }
            // Receives the raw data array, which can be null when the processor returned only
            // attachments.
            RecognitionCheckTask.classOfInvoice(invoiceArray);
            JSONArray attachArray = invoiceResult.getJSONArray("attach");

            //实体转换并存储
            if (!CollectionUtils.isEmpty(recognitionResultData)) {
                logger.info("【发票云API】识别查验，识别查验耗时{}", (System.currentTimeMillis() - start));
                // Stays true unless getBusinessParam explicitly stored "0"; an absent key counts
                // as true.
                boolean needUserRelation = !"0".equals(businessParam.getString("needUserRelation"));
                JSONArray result = verify(orgId,billType,rcParam, recognitionResultData,billId, needUserRelation);
                // Runs after verify so that the pageNo values from recognition are copied onto the
                // verified rows.
                mixFinalInfo(result,recognitionResultData);
                return result;
            } else if (!CollectionUtils.isEmpty(attachArray)) {
                // 附件发票数据
                InvoiceSaveService saveService = null;
                JSONArray attachData = new JSONArray();
                // A single save service for type "11" is reused for every attachment in the loop.
                saveService = InvoiceSaveService.newInstance("11");
                for (int index = 0; index < attachArray.size(); index++) {
                    JSONObject attach = attachArray.getJSONObject(index);
                    // Empty entries are skipped and do not appear in the returned array.
                    if (CollectionUtils.isEmpty(attach))
                        continue;
                    JSONObject attachMap = new JSONObject();
                    attachMap.put("snapshotUrl", attach.getString("snapshot_url"));
                    attachMap.put("downloadUrl", attach.getString("attach_url"));
                    attachMap.put("fileType", attach.getString("attach_type"));
                    attachMap.put("pageNo", attach.getString("page_no"));
                    attachMap.put("totalPage", attach.getString("page_sum"));
                    attachMap.put("serialNo", attach.getString("serialNo"));
                    // Attachment rows have no amount, so zero is stored; collect_type and resource
                    // are fixed here and do not take the caller's values from businessParam.
                    attachMap.put("totalAmount", BigDecimal.ZERO);
                    attachMap.put("invoiceType", "11");
                    attachMap.put("saleList", "1");

                    attachMap.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
                    attachMap.put("resource", "第三方");

                    saveService.save(attachMap);
                    attachData.add(attachMap);
                }
                logger.info("【发票云API】识别查验，识别查验耗时{}", (System.currentTimeMillis() - start));
                return attachData;
            } else {
                // Reached when the processor succeeded but returned neither invoice rows nor
                // attachments.
                throw new MsgException("9999", ResManager.loadKDString("识别查验失败", "RecognitionCheckAPIService_0", "imc-rim-common", new Object[0]));
            }

        } catch (MsgException e) {
            logger.info("【发票云API】识别查验：", e);
            // Rebuilt from code and message only, so callers always get a MsgException with the
            // processor's or validator's code.
            throw new MsgException(e.getErrorCode(),e.getErrorMsg());
        } catch (Exception e) {
            logger.info("【发票云API】识别查验：", e);
            // Any other exception, for example a runtime error in a helper, is reported as "9999"
            // with the original message appended.
            throw new MsgException("9999", String.format(ResManager.loadKDString("识别查验失败，内部程序出现错误：%1$s", "RecognitionCheckAPIService_10", "imc-rim-common", new Object[0]), e.getMessage()));
        }

    }

    /**
     * Post-processes the verified rows in place. For TRAIN_REFUND it blanks taxRate, and for types
     * that needCheckAws rejects it removes checkStatus. It then copies pageNo from the first
     * recognized invoice whose serialNo matches. This is a nested scan of result against invoices,
     * and rows without a serialNo get no pageNo.
     */
    private void mixFinalInfo(JSONArray result, JSONArray invoices) {
        if(result != null){
            for (int i = 0; i < result.size(); i++) {
                JSONObject invoiceInfo = result.getJSONObject(i);
                String invoiceType = invoiceInfo.getString("invoiceType");
                if(InputInvoiceTypeEnum.TRAIN_REFUND.getAwsType().equals(invoiceType)){
                    invoiceInfo.put("taxRate","");
                }
                //不需要查验的发票不需要返回查验状态
                if(!InputInvoiceTypeEnum.needCheckAws(invoiceType)){
                    invoiceInfo.remove("checkStatus");
                }
                String serialNo = invoiceInfo.getString("serialNo");
                if(StringUtils.isEmpty(serialNo)){
                    continue;
                }
                for (int j = 0; j < invoices.size(); j++) {
                    JSONObject invoice = invoices.getJSONObject(j);
                    String serialNo2 = invoice.getString("serialNo");
                    if(serialNo.equals(serialNo2)){
                        invoiceInfo.put("pageNo",invoice.get("pageNo"));
                        break;
                    }
                }
            }
        }

    }

    /**
     * The cache key is the SHA-256 of fileType followed by the base64 text. The same content sent
     * with a different type code is therefore stored again under a separate key.
     */
    private Pair<String,byte[]> upFileOfBase64(String base64, String fileType, String fileName) {
        String fileFlag = RimConfigUtils.getConfig("rim_recog_check", "filebyte");
        // Built from the invoice directory plus the generated name, and used only as the upload
        // target.
        String url = FileUploadUtils.getInvoiceDir("invoice") + fileName;
        // 查询是否有历史文件
        String fileId = MD5.SHA256Hex(fileType + base64);
        boolean cacheAws = cacheAwsFile();
        String path = queryFilePath(fileId, cacheAws);
        // When lookup is disabled, queryFilePath returns null, so the content is uploaded and
        // recorded on every call.
        if (StringUtils.isEmpty(path)) {
            //没有历史文件时上传并记录路径
            path = FileUploadUtils.uploadBase64(url, fileName, base64,cacheAws);
            // Base64 input has no source address, so an empty string is recorded alongside the
            // stored path and key.
            FileUtils.saveFilePath("", path, fileId, fileType);
        }
        logger.info("【发票云API】识别查验，原件上传服务器：fileName：" + fileName + ", url："+ url+", fileId: " + fileId);
        // Unlike the URL path, the decoded bytes are returned even when the stored path came from
        // the cache.
        if ("1".equals(fileFlag)) {
            byte[] decodedBytes = Base64.getDecoder().decode(base64);
            return Pair.of(path, decodedBytes);
        }
        return Pair.of(path, null);
    }

    /**
     * Downloads an http(s) address once, stores it, and records it under a key made from fileType
     * plus the address. Later calls with the same pair reuse the stored path while lookup is
     * enabled.
     */
    private Pair<String,byte[]> upFileOfUrl(String url, String fileType, String fileName) {
        logger.info("【发票云API】识别查验,外部传入的url:{}",url);
        //非http地址直接作为文件路径使用
        if (!url.startsWith("https:") && !url.startsWith("http:")) {
            return Pair.of(url,null);
        }
        String fileId = MD5.SHA256Hex(fileType + url);
        boolean cacheAws = cacheAwsFile();
        String path = queryFilePath(fileId, cacheAws);
        byte[] bytes = null;
        if (StringUtils.isEmpty(path)) {
            Pair<String, byte[]> pair = FileUtils.getFileContent(url);
            // A missing pair or missing content ends the request with "9999" and the
            // download-failed message.
            if (pair == null || pair.getRight() == null) {
                throw new MsgException("9999", ResManager.loadKDString("下载文件失败", "RecognitionCheckAPIService_2", "imc-rim-common", new Object[0]));
            }
            logger.info("【发票云API】识别查验，下载文件{}类型{}大小{}：",url ,pair.getLeft(), pair.getRight().length);
            String storePath = FileUploadUtils.getInvoiceDir("invoice") + fileName;
            path = FileUploadUtils.uploadBytes(storePath, fileName, pair.getRight());
            // Records the original address with the stored path, so the next identical request can
            // find it through queryFilePath.
            FileUtils.saveFilePath(url, path, fileId, fileType);
            bytes = pair.getRight();
        }
        logger.info("【发票云API】识别查验，原件上传服务器：fileName：" + fileName + ", url："+ url+", fileId: " + fileId);
        String fileFlag = RimConfigUtils.getConfig("rim_recog_check", "filebyte");
        // On a cache hit, bytes is still null, so even with filebyte "1" the right side is null.
        if ("1".equals(fileFlag)) {
            return Pair.of(path, bytes);
        }
        return Pair.of(path,null);
    }

    private boolean cacheAwsFile() {
        // Lookup is enabled for any value other than exactly "0", including a missing config
        // entry.
        return !"0".equals(RimConfigUtils.getConfig("rim_recog_check", "query_awsfile"));
    }

    /**
     * Returning null when lookup is off forces both upload methods down their upload branch.
     */
    private String queryFilePath(String fileId, boolean cacheAws) {
        if(cacheAws){
            return FileUtils.queryFilePath(fileId);
        }
        return null;
    }

    private Pair<String,byte[]> upFile(RecognitionCheckParam rcParam, String fileName) {
        // A non-empty base64 takes precedence over fileDownUrl when both are sent.
        if (!StringUtils.isEmpty(rcParam.getBase64())){
            return this.upFileOfBase64(rcParam.getBase64(), rcParam.getFileType(), fileName);
        }
        return this.upFileOfUrl(rcParam.getFileDownUrl(), rcParam.getFileType(), fileName);
    }

    /**
     * Splits the recognized invoices into two groups. Rows lacking a serialNo, or lacking both
     * ids, are tagged and returned as they are. The rest have their ids collected and are handled
     * in one batch, either without compliance checks or through verifyByMainIds. addErrorCode then
     * finishes every row.
     */
    private JSONArray verify(Long orgId, String billType, RecognitionCheckParam rcParam, JSONArray recognitionCheckInvoice, String billId, boolean needUserRelation) {
        long start = System.currentTimeMillis();
        JSONArray result = new JSONArray();
        List<Long> mainIdList = Lists.newArrayListWithExpectedSize(recognitionCheckInvoice.size());
        List<Long> uncheckIdList = Lists.newArrayListWithExpectedSize(recognitionCheckInvoice.size());
        Map<String, String> fileMap = Maps.newHashMap();
        for (int index = 0; index < recognitionCheckInvoice.size(); ++index) {
            JSONObject invoice = recognitionCheckInvoice.getJSONObject(index);
            // After the first put the map is never empty, even if the values are null, so the file
            // addresses always come from the first invoice and are shared by all rows.
            if (fileMap.isEmpty()) {
                fileMap.put("snapshotUrl", invoice.getString("snapshotUrl"));
                fileMap.put("imageUrl", invoice.getString("imageUrl"));
                fileMap.put("ofdUrl", invoice.getString("ofdUrl"));
                fileMap.put("pdfUrl", invoice.getString("pdfUrl"));
                fileMap.put("xmlUrl", invoice.getString("xmlUrl"));
                fileMap.put("fileType", invoice.getString("fileType"));
            }
            String serialNo = invoice.getString("serialNo");
            Long mainId = invoice.getLong("mainId");
            Long uncheckId = invoice.getLong("unCheckId");
            // Rows without a serial number were not fully recognized; their type is converted to
            // the external code before tagging so that setInvoiceTag can read it.
            if(StringUtils.isEmpty(serialNo)) {
                String invoiceType = invoice.getString("invoiceType");
                String enumType = InputInvoiceTypeEnum.getAwsType(invoiceType);
                invoice.put("invoiceType",enumType);
                JSONObject targetInvoice = recognitionCheckInvoice.getJSONObject(index);
                this.setInvoiceTag(targetInvoice);
                result.add(targetInvoice);
                continue;
            }
            // unCheckId takes precedence, so a row carrying both ids is handled only through the
            // unchecked list.
            if (uncheckId != null) {
                uncheckIdList.add(uncheckId);
            } else if (mainId != null) {
                mainIdList.add(mainId);
            } else {
                logger.info("uncheckId:{} ----- mainId:{} ----- recognitionCheckInvoice:{}", uncheckId, mainId, recognitionCheckInvoice.get(index));
                JSONObject targetInvoice = recognitionCheckInvoice.getJSONObject(index);
                this.setInvoiceTag(targetInvoice);
                result.add(targetInvoice);
            }
        }
        logger.info("mainIdList:{} ----- uncheckIdList:{}", mainIdList, uncheckIdList);
        //不返回合规性校验
        if(!StringUtils.equals(rcParam.getVerifyFlag(), "1") && (!CollectionUtils.isEmpty(mainIdList) || !CollectionUtils.isEmpty(uncheckIdList))){
            Map<String, Object> map = VerifyUtil.noVerify(mainIdList, uncheckIdList, null);
            result.addAll((JSONArray) map.get("data"));
            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
            // With verify_save set to "0", each returned row calls updateInvoiceDelStatus for its
            // serial number three times: on the entity for its type, on rim_invoice and on
            // rim_invoice_uncheck.
            if("0".equals(verifySaveFlag)){
                JSONArray data = (JSONArray) map.get("data");
                for (int i = 0; i < data.size(); i++) {
                    JSONObject invoiceInfo = data.getJSONObject(i);
                    String serialNo = invoiceInfo.getString("serialNo");
                    String invoiceType = invoiceInfo.getString("invoiceType");
                    VerifyUtil.updateInvoiceDelStatus(serialNo, InputInvoiceTypeEnum.getEntity(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType)), needUserRelation);
                    VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice", needUserRelation);
                    VerifyUtil.updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck", needUserRelation);
                }
            }
        }else {
            // Buyer lists stay empty when companyInfo is null or empty; both lists follow the
            // order of companyInfo, so index i of one matches index i of the other.
            List<String> taxList =  Lists.newArrayList();
            List<String> nameList =  Lists.newArrayList();
            if(rcParam.getCompanyInfo()!=null && !rcParam.getCompanyInfo().isEmpty()){
                taxList = rcParam.getCompanyInfo().stream().map(CompanyInfo::getTaxNo).collect(Collectors.toList());
                nameList = rcParam.getCompanyInfo().stream().map(CompanyInfo::getName).collect(Collectors.toList());
            }
            Map<String,Object> param = Maps.newHashMapWithExpectedSize(4);
            param.put("buyer_tax_no",taxList);
            param.put("buyer_name",nameList);
            param.put("orgId",orgId);
            param.put("billType",billType);
            param.put("billId",billId);
            List<CompanyInfo> salerInfo = rcParam.getSalerInfo();
            List<String> salerNoList =  Lists.newArrayList();
            List<String> salerNameList =  Lists.newArrayList();
            if(!CollectionUtils.isEmpty(salerInfo)){
                salerNoList = salerInfo.stream().map(CompanyInfo::getTaxNo).collect(Collectors.toList());
                salerNameList = salerInfo.stream().map(CompanyInfo::getName).collect(Collectors.toList());
            }
            param.put("saler_tax_no",salerNoList);
            param.put("saler_name",salerNameList);
            // Both id lists go into one call; errorLevel, invoiceType and serialNo are read back
            // from each verified row.
            JSONArray verify = VerifyUtil.verifyByMainIds(param, mainIdList, uncheckIdList,true);
            for (int i = 0; i < verify.size(); i++) {
                JSONObject invoiceInfo = verify.getJSONObject(i);
                String errorLevel = invoiceInfo.getString("errorLevel");
                String invoiceType = invoiceInfo.getString("invoiceType");
                String serialNo = invoiceInfo.getString("serialNo");
                // Updates the stored status from each row's errorLevel, after converting the
                // external type code back to the internal type.
                VerifyUtil.updateDataStatus(errorLevel, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), true,needUserRelation);
            }
            VerifyStatisticsService.asyncSaveVerifyStatistics(verify, null,null);
            result.addAll(verify);
        }
        // Runs over every row, including the ones added without ids, so each row ends up with
        // errorCode and description.
        this.addErrorCode(result, fileMap);

        logger.info("【发票云API】识别查验，合规性校验耗时{}", (System.currentTimeMillis() - start));
        return result;
    }

    private void setInvoiceTag(JSONObject targetInvoice) {
        // A null or empty row is left untouched and gets no tags.
        if(targetInvoice == null || targetInvoice.isEmpty()){
            return;
        }
        // The row holds the external type code, so it is converted to the internal type before
        // both lookups; each flag is written as "1" or "0".
        Long unSaveInvoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(targetInvoice.getString("invoiceType"));
        if(InputInvoiceTypeEnum.needCheck(unSaveInvoiceType)){
            targetInvoice.put("needCheck","1");
        }else {
            targetInvoice.put("needCheck","0");
        }
        if(InputInvoiceTypeEnum.isElectricInvoice(unSaveInvoiceType)){
            targetInvoice.put("isElectricInvoice","1");
        }else {
            targetInvoice.put("isElectricInvoice","0");
        }
    }

    //校验结果赋值信息，以及生成需要返回的结果信息
    private void addErrorCode(JSONArray result, Map<String, String> fileMap) {
        // Bulk-loads check_result for every serial number in the rows, then sets code,
        // description, amount and file addresses row by row.
        logger.info("openservice addErrorCode fileMap:{}", fileMap);
        // Null serial numbers from unrecognized rows go into the in-filter too; all serial numbers
        // are resolved in a single load against rim_invoice_uncheck.
        List<String> serialNos = (List<String>)result.toJavaList(JSONObject.class).stream().map(v->v.getString("serialNo")).collect(Collectors.toList());
        QFilter qf = new QFilter("serial_no", "in", serialNos);
        DynamicObject[] checkResultArr = BusinessDataServiceHelper.load("rim_invoice_uncheck", "check_result,serial_no", new QFilter[]{qf});
        Map<String,String> serialNoMapChechResult = Maps.newHashMap();
        if(checkResultArr != null && checkResultArr.length > 0){
            // Collectors.toMap throws on a duplicate serial_no key or a null check_result. The
            // outer catch in execute turns that into a "9999" error.
            serialNoMapChechResult = Arrays.asList(checkResultArr).stream().collect(Collectors.toMap(v->v.getString("serial_no"),v->v.getString("check_result")));
        }

        for (int i = 0; i < result.size(); ++i) {
            JSONObject json = result.getJSONObject(i);
            // result中的serialNo,用于和未查验发票的serialNo匹配，进而获取失败原因
            String serialNo = json.getString("serialNo");
            String checkStatus = json.getString("checkStatus");
            // 发票类型需要转换
            String invoiceType = json.getString("invoiceType");
            // Values longer than two characters are treated as internal codes and converted;
            // shorter values are kept as they are.
            if (StringUtils.isNotEmpty(invoiceType) && invoiceType.length() > 2) {
                invoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            }
            json.put("invoiceType",invoiceType);
            // Every row starts as success and is overwritten only in the cases below.
            json.put("errorCode", "0000");
            json.put("description", ResManager.loadKDString("成功", "RecognitionCheckAPIService_3", "imc-rim-common", new Object[0]));

            // Rows with no serial number get "3006" and have their required fields filled by
            // putValidateInfo.
            if(StringUtils.isEmpty(serialNo)){
                // 未完成识别的发票
                json.put("errorCode", "3006");
                json.put("description", ResManager.loadKDString("发票必要字段缺失，请编辑补全", "RecognitionCheckAPIService_4", "imc-rim-common", new Object[0]));
                this.putValidateInfo(json);
            }else {
                String checkResult = serialNoMapChechResult.get(serialNo);
                // Used only when a stored result exists and checkStatus is not "1". For example,
                // "[1001]abc" gives rightIndex 5 and leftIndex 0, so errorCode is "1001" and
                // description is "abc". A value without ']' makes substring throw.
                if(StringUtils.isNotBlank(checkResult) && !"1".equals(checkStatus)){
                    //查验失败信息解析，格式为 [错误码]描述
                    int rightIndex = checkResult.indexOf(']');
                    int leftIndex = checkResult.indexOf('[');
                    String errorCode = "";
                    String description = "";
                    errorCode = checkResult.substring(leftIndex+1,rightIndex);
                    description = checkResult.substring(rightIndex+1);
                    json.put("errorCode", errorCode);
                    json.put("description", description);
                }
            }

            //价税合计为0且税额大于0时，以税额返回
            BigDecimal totalTaxAmount = json.getBigDecimal("totalTaxAmount");
            BigDecimal taxAmount = json.getBigDecimal("taxAmount");
            // compareTo is used so that 0 and 0.00 both count as zero. For example, totalTaxAmount
            // 0.00 with taxAmount 6.00 returns 6.00 as totalTaxAmount.
            boolean flag = totalTaxAmount!=null && totalTaxAmount.compareTo(BigDecimal.ZERO) == 0;
            boolean flag2 =  taxAmount!=null && taxAmount.compareTo(BigDecimal.ZERO) > 0;
            if(flag && flag2){
                json.put("totalTaxAmount",taxAmount);
            }

            // 把产生的url 封装进row中
            if (!fileMap.isEmpty()) {
                String fileType = fileMap.get("fileType");
                json.put("fileType", fileType);
                if ("1".equals(fileType)) {
                    json.put("pdfUrl", fileMap.get("pdfUrl"));
                    json.put("downloadUrl", fileMap.get("pdfUrl"));
                } else if ("4".equals(fileType)) {
                    json.put("ofdUrl", fileMap.get("ofdUrl"));
                    json.put("downloadUrl", fileMap.get("ofdUrl"));
                } else if ("9".equals(fileType)) {
                    json.put("xmlUrl", fileMap.get("xmlUrl"));
                    json.put("downloadUrl", fileMap.get("xmlUrl"));
                } else if ("2".equals(fileType)) {
                    // 图片没有pdfurl ofdurl xmlurl
                    json.put("downloadUrl", fileMap.get("imageUrl"));
                }
                json.put("fileType",fileMap.get("fileType"));
            }
        }
    }

    /**
     * 按票种补全识别失败发票的校验字段
     */
    private void putValidateInfo(JSONObject json) {
        // Every type gets totalAmount and totalTaxAmount; the branches below add the extra keys
        // needed by each listed type, and unlisted types get nothing more.
        String awsType = json.getString("invoiceType");
        this.checkValidate(json, "totalAmount","totalTaxAmount");
        if(InputInvoiceTypeEnum.TAXI_INVOICE.getAwsType().equals(awsType)){
            checkValidate(json, "price");
        }else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType().equals(awsType)){
            checkValidate(json, "taxRate");
        }else if(InputInvoiceTypeEnum.GENERAL_PAPER.getAwsType().equals(awsType) ||
                InputInvoiceTypeEnum.ROAD_BRIDGE.getAwsType().equals(awsType) ){
            checkValidate(json, "invoiceAmount");
        }else if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getAwsType().equals(awsType) ||
                InputInvoiceTypeEnum.TRAIN_REFUND.getAwsType().equals(awsType) ||
                InputInvoiceTypeEnum.BOAT_INVOICE.getAwsType().equals(awsType)){
            checkValidate(json, "taxRate");
        }else if(InputInvoiceTypeEnum.AIR_INVOICE.getAwsType().equals(awsType)){
            checkValidate(json, "taxRate", "invoiceAmount");
        }
    }

    /**
     * Keys other than taxRate get an empty string only when absent. For taxRate, air and train
     * rows are set to "0.09" and transport and boat rows to "0.03", overwriting any value.
     * TRAIN_REFUND falls to the absent-only empty string instead.
     */
    private void checkValidate(JSONObject json, String... validateKey) {
        for (String key : validateKey) {
            if("taxRate".equals(key) && !InputInvoiceTypeEnum.TRAIN_REFUND.getAwsType().equals(json.getString("invoiceType"))){
                if(InputInvoiceTypeEnum.AIR_INVOICE.getAwsType().equals(json.getString("invoiceType"))
                        || InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType().equals(json.getString("invoiceType"))){
                    json.put(key, "0.09");
                }else if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getAwsType().equals(json.getString("invoiceType"))
                        || InputInvoiceTypeEnum.BOAT_INVOICE.getAwsType().equals(json.getString("invoiceType"))){
                    json.put(key, "0.03");
                }
            }else {
                json.putIfAbsent(key, "");
            }
        }
    }

    /**
     * Appends an extension matched to the type code: "1" or "pdf" gives ".pdf", "2" gives ".png",
     * "4" or "ofd" gives ".ofd", and "9" or "xml" gives ".xml". Codes that match no branch, such
     * as "10" unless FileUtils.isImage accepts it, keep the bare UUID.
     */
    private String fileName(String fileType) {
        String fileName = String.valueOf(UUID.randomUUID());
        if (StringUtils.equals(fileType, "1")) {
            fileName = fileName + ".pdf";
        } else if (StringUtils.equals(fileType, "2")) {
            fileName = fileName + ".png";
        } else if (StringUtils.equals(fileType, "4")) {
            fileName = fileName + ".ofd";
        } else if (StringUtils.equalsIgnoreCase(fileType, "pdf")) {
            fileName = fileName + ".pdf";
        } else if (StringUtils.equalsIgnoreCase(fileType, "ofd")) {
            fileName = fileName + ".ofd";
        }else if (FileUtils.isImage(fileType)){
            fileName = fileName + ".jpg";
        } else if (StringUtils.equals(fileType, "9")) {
            fileName = fileName + ".xml";
        }else if (StringUtils.equalsIgnoreCase(fileType, "xml")) {
            fileName = fileName + ".xml";
        }
        return fileName;
    }

    private void checkParam(RecognitionCheckParam rcParam) {
        // Rejects a request only when both sources are missing; one of them is enough.
        if (StringUtils.isBlank(rcParam.getBase64()) && StringUtils.isEmpty(rcParam.getFileDownUrl()))
            throw new MsgException("0001", ResManager.loadKDString("文件信息为空", "RecognitionCheckAPIService_5", "imc-rim-common", new Object[0]));
        if (StringUtils.isBlank(rcParam.getFileType()))
            throw new MsgException("0001", ResManager.loadKDString("文件类型为空", "RecognitionCheckAPIService_6", "imc-rim-common", new Object[0]));
        // The match is exact and case-sensitive, so "PDF" is rejected even though fileName
        // compares case-insensitively.
        if (!Arrays.asList("1", "2","4","9","10","pdf","ofd","png","bmp","jpg","jpeg","webp").contains(rcParam.getFileType()))
            throw new MsgException("0001", ResManager.loadKDString("文件类型不在有效范围内", "RecognitionCheckAPIService_7", "imc-rim-common", new Object[0]));
        // Compliance checks need billType to name an existing rim_expense_type number; only the id
        // is loaded to test existence.
        if(StringUtils.equals(rcParam.getVerifyFlag(),"1")){
            if(StringUtils.isBlank(rcParam.getBillType())){
                throw new MsgException("0001", ResManager.loadKDString("如需返回合规性校验结果，请填写单据类型", "RecognitionCheckAPIService_8", "imc-rim-common", new Object[0]));
            }else {
                DynamicObject expenseType = BusinessDataServiceHelper.loadSingle("rim_expense_type","id",
                        new QFilter[]{new QFilter("number", "=", rcParam.getBillType())});
                if(expenseType == null){
                    throw new MsgException("0001", ResManager.loadKDString("单据类型未录入", "RecognitionCheckAPIService_9", "imc-rim-common", new Object[0]));
                }
            }
        }
    }

    /**
     * 业务标识,租户信息,默认不走savedata
     */
    private JSONObject getBusinessParam(JSONObject param) {
        // Builds the flags handed to every processor: the resolved org, collect_type and resource
        // (the caller's values or the defaults), notCheck, originalState, needUserRelation and
        // fixed save flags.
        JSONObject businessParam = new JSONObject();
        if(StringUtils.isNotEmpty(param.getString("taxNo"))) businessParam.put("taxNo",param.getString("taxNo"));
        Long orgId = param.getLong("orgId");
        // An explicit orgId is used only when it is non-null and non-zero. Otherwise the org is
        // looked up by orgNumber or taxNo.
        if (orgId == null || orgId == 0L) {
            orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"),param.getString("taxNo"));
        }
        // A non-positive result falls back to the request context org and marks replaceorg. For
        // example, an explicit orgId of -5 skips the lookup and then fails this test.
        if (orgId > 0L) {
            businessParam.put("org_id", orgId);
        } else {
            orgId = RequestContext.get().getOrgId();
            businessParam.put("org_id", orgId);
            businessParam.put("replaceorg", "1");
        }
        if(StringUtils.isNotBlank(param.getString("collect_type"))){
            businessParam.put("collect_type", param.getString("collect_type"));
        }else {
            businessParam.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
        }
        if(StringUtils.isNotBlank(param.getString("resource"))){
            businessParam.put("resource", param.getString("resource"));
        }else {
            businessParam.put("resource",  "第三方");
        }
        // Always true for this entry point.
        businessParam.put("isAdmin", true);
        if("1".equals(param.getString("notCheck"))){
            businessParam.put("notCheck","1");
        }

        String state = RimConfigUtils.getConfig("original_state");
        if("1".equals(state)){
            businessParam.put("originalState","1");
        }
        // The org setting overrides the global config: when auto-sign is on and the hit test for
        // "3" succeeds, originalState is forced to "1"; otherwise it is removed. When auto-sign is
        // off, the global value stands.
        boolean isAutoSign = SysParamUtil.getSysParamByOrgId(orgId, "is_autosign");
        if(isAutoSign){
            boolean isHit = SysParamUtil.isHitValue(orgId, "autosign_config", "3");
            if(isHit){
                businessParam.put("originalState","1");
                businessParam.put("autoSignExpenseStatus",SysParamUtil.getParamValue(orgId, "autosign_expstatus"));
            }else {
                businessParam.remove("originalState");
            }
        }

        // needUserRelation is set to "0" unless the collect-owner parameter is on and the hit test
        // for "2" succeeds, in which case the key stays absent and execute treats it as true.
        boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId, "is_collectowner");
        if(isCollectOwner){
            boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config", "2");
            if(!isHit){
                businessParam.put("needUserRelation", "0");
            }
        }else {
            businessParam.put("needUserRelation", "0");
        }




        // Fixed for every request, so the processors do not save data themselves and report save
        // errors by throwing.
        businessParam.put("needSaveInvoice", "0");
        businessParam.put("throwSaveError", "1");
        logger.info("【发票云API】识别查验，识别查验业务标识：" + businessParam);
        return businessParam;
    }

    /**
     * Bound from the request JSON by fastjson through these setters; checkParam enforces the rules
     * between its fields.
     */
    public static class RecognitionCheckParam {
        /**
         * When non-empty, used instead of fileDownUrl.
         */
        private String base64;
        private String fileDownUrl;//url下载地址
        /**
         * Must be one of the codes checkParam accepts; it also picks the stored extension and the
         * processor path.
         */
        private String fileType;
        private String verifyFlag;// 1-需要校验数据 其他-不需要校验数据
        private String billType;  //单据类型编码
        private List<CompanyInfo> companyInfo; //合规性校验的审核维度(购方)
        /**
         * Seller tax numbers and names passed to verification as saler_tax_no and saler_name; both
         * lists are empty when this is null or empty.
         */
        private List<CompanyInfo> salerInfo;
        public String getBase64() {
            return base64;
        }
        public void setBase64(String base64) {
            this.base64 = base64;
        }
        public String getFileType() {
            return fileType;
        }
        public void setFileType(String fileType) {
            this.fileType = fileType;
        }
        public String getVerifyFlag() {
            return verifyFlag;
        }
        public void setVerifyFlag(String verifyFlag) {
            this.verifyFlag = verifyFlag;
        }
        public String getBillType() {
            return billType;
        }
        public void setBillType(String billType) {
            this.billType = billType;
        }
        public List<CompanyInfo> getCompanyInfo() {
            return companyInfo;
        }
        public List<CompanyInfo> getSalerInfo() {
            return salerInfo;
        }
        public void setSalerInfo(List<CompanyInfo> salerInfo) {
            this.salerInfo = salerInfo;
        }
        public void setCompanyInfo(List<CompanyInfo> companyInfo) {
            this.companyInfo = companyInfo;
        }
        public String getFileDownUrl() {
            return fileDownUrl;
        }
        public void setFileDownUrl(String fileDownUrl) {
            this.fileDownUrl = fileDownUrl;
        }

    }

    /**
     * A tax number and name pair; verify splits a list of these into two lists in the same order.
     */
    public static class CompanyInfo {
        private String taxNo;
        private String name;


        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
