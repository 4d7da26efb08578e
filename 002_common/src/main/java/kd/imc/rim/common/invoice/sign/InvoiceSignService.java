/*
 * Signs or unsigns invoices for one request and reports a per-invoice status. It first works out
 * which serial numbers to act on, either from the serials given or by looking them up from type,
 * number and code; when a bill id is given, only serials bound to that bill and present in
 * rim_invoice count. When signing, it downloads the supplied files in parallel, converts them and
 * writes their URLs into rim_invoice_file; any serial whose file step fails is dropped. The
 * remaining serials go to FpzsService, and only on success is each input entry marked with
 * signStatus and a message.
 */
package kd.imc.rim.common.invoice.sign;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票签收/取消签收服务
 */
public class InvoiceSignService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceSignService.class);
    private static final String BILL_SIGN_THREAD_POOL_NAME = "InvoiceSignService_THREAD_POOL_NAME";
    /**
     * Static, so every instance and every call shares this pool; handleFileReplace submits one
     * task per file to it.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService(
            BILL_SIGN_THREAD_POOL_NAME, 1, 4);

    /**
     * The payload must carry an invoiceData array, since its serials are streamed before any
     * check. The same JSONObjects in that array are changed in place: serialNo is filled in, and
     * signStatus and message are added.
     */
    public Map<String, Object> updateSignStatus(JSONObject jsonObj) {
        String billId = jsonObj.getString("billId");
        String resource = jsonObj.getString("resource");
        String billType = jsonObj.getString("billType");
        String bizSysCode = jsonObj.getString("bussinSysCode");
        String signType = jsonObj.getString("signType");
        // Only the exact value "01" means sign; any other value, null included, runs the unsign
        // path.
        boolean isSign = StringUtils.equals(signType, "01"); // 是否签收
        JSONArray invoiceData = jsonObj.getJSONArray("invoiceData");
        // 传入的参数里的数据
        Set<String> inputSerialNos = invoiceData.toJavaList(JSONObject.class).stream()
                .map(e -> e.getString("serialNo"))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        FpzsService fpzsService = new FpzsService();
        Set<String> serialNosToProcess = new HashSet<>(0);
        Set<String> serialNosBind = new HashSet<>(0);
        // Filled only when serials are given and there is no bill id; in every other path it stays
        // empty.
        Set<String> serialNosNotInDb = new HashSet<>(0);
        Map<String, String> invoiceMapWithTypeCodeAndNo = new HashMap<>(0);
        // 如果单据ID不为空，则查询单据下已入库的发票流水号
        if (StringUtils.isNotBlank(billId)) {
            // Bound serials are kept only if queryInvoiceData finds them in rim_invoice for the
            // current tenant, so serialNosBind means bound and stored.
            List<String> bindSerialNos = queryInvoiceSerialNos(billId, resource, bizSysCode, billType);
            Map<String, DynamicObject> invoiceMap = queryInvoiceData(bindSerialNos);
            serialNosBind = invoiceMap.keySet();
            LOGGER.info("serialNosBind: {}", serialNosBind);
        }
        if (!CollectionUtils.isEmpty(inputSerialNos)) {
            // 如果没有单据id，就直接用全部，入库的即为待处理的
            if (StringUtils.isBlank(billId)) {
                // Example without a bill: input {A, B} and only A stored gives A to process and B
                // recorded as not in the database.
                Map<String, DynamicObject> invoiceMap = queryInvoiceData(new ArrayList<>(inputSerialNos));
                Set<String> serialNos = new HashSet<>(invoiceMap.keySet());
                serialNosToProcess = serialNos;
                serialNosNotInDb = inputSerialNos.stream()
                        .filter(e -> !serialNos.contains(e))
                        .collect(Collectors.toSet());
            } else {
                // Copied into a local because serialNosBind is reassigned above and a lambda can
                // capture only an effectively final variable. Example with a bill: input {A, B}
                // and bound {B, C} leaves only B to process.
                Set<String> temp = serialNosBind;
                serialNosToProcess = inputSerialNos.stream()
                        .filter(temp::contains)
                        .collect(Collectors.toSet());
            }
        } else {
            // 没有流水号先查库，有些来源的是用类型、代码、号码，从库里直接找的
            // 判断invoiceType是否合法
            String invoiceType = invoiceData.getJSONObject(0).getString("invoiceType");
            // Only the first entry's invoiceType is checked, and invoiceData must have at least
            // one entry here.
            if (invoiceType == null || invoiceType.length() == 0) {
                return ResultContant
                        .createJSONObject(ErrorType.PARAM_NULL.getCode(), "invoiceType param invalid");
            }
            // 区分电票和增值，抽离参数组
            JSONArray eleArray = new JSONArray();
            JSONArray vatArray = new JSONArray();
            // Entries whose type maps to neither an electronic nor a VAT type go into neither
            // array, so they are never looked up and keep an empty serial.
            for (int i = 0; i < invoiceData.size(); i++){
                // 原则上抽离完array就可移除参数，但是没有绝对，保险起见不移除了。
                JSONObject invoice = invoiceData.getJSONObject(i);
                String type = invoice.getString("invoiceType");
                Long typeId = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type);
                if (InputInvoiceTypeEnum.isEleInvoice(typeId)) {
                    eleArray.add(invoice);
                } else if (InputInvoiceTypeEnum.isVatType(typeId)) {
                    vatArray.add(invoice);
                }
            }
            if (eleArray.size() > 0) {
                // 返回结果为 key: type-no(-code)   value：serial_no
                invoiceMapWithTypeCodeAndNo.putAll(InvoiceQueryService.querySerialNoByTypeCodeAndNo(eleArray, true));
            }
            if (vatArray.size() > 0) {
                invoiceMapWithTypeCodeAndNo.putAll(InvoiceQueryService.querySerialNoByTypeCodeAndNo(vatArray, false));
            }
            // 获取数据库所有发票流水号
            Set<String> serialNosDb = invoiceMapWithTypeCodeAndNo.values().stream()
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            // Without a bill, every serial found by type, number and code is processed; with a
            // bill, only those also bound to it.
            if (StringUtils.isBlank(billId)) {
                serialNosToProcess = serialNosDb;
            } else {
                Set<String> temp = serialNosBind;
                serialNosToProcess = serialNosDb.stream()
                        .filter(temp::contains)
                        .collect(Collectors.toSet());
            }
        }

        // 替换文件
        Map<String, JSONObject> fileMap = new HashMap<>(0);
        Set<String> failSet = new HashSet<>(0);
        // Runs for sign and unsign alike, because the serial filled in here is what the status
        // loop below reads.
        for (int i = 0; i < invoiceData.size(); i++) {
            JSONObject invoice = invoiceData.getJSONObject(i);
            String serialNo = invoice.getString("serialNo");
            // 如果流水为空 通过invoiceType-invoiceNo(-invoiceCode)从invoiceMapWithTypeCodeAndNo获取
            if (StringUtils.isEmpty(serialNo) && invoiceMapWithTypeCodeAndNo.size() > 0){
                // Example: type X, number 123 and code 456 try key X-123 first, then X-123-456. A
                // missing code is joined in as the text null, and if neither key matches the
                // serial becomes an empty string.
                String k1 = invoice.getString("invoiceType") + '-' + invoice.getString("invoiceNo");
                String k2 = k1 + '-' + invoice.getString("invoiceCode");
                serialNo = invoiceMapWithTypeCodeAndNo.getOrDefault(k1, invoiceMapWithTypeCodeAndNo.getOrDefault(k2, ""));
            }
            invoice.put("serialNo", serialNo);
            String fileDownUrl = invoice.getString("fileDownUrl");
            String fileType = invoice.getString("fileType");
            // File replacement runs only when signing, and only for a processable serial that
            // comes with a download URL. Other entries are signed or unsigned without touching
            // their files.
            if (isSign && serialNosToProcess.contains(serialNo) && StringUtils.isNotBlank(fileDownUrl)) {
                // 在 serialNosToProcess 且 fileDownUrl 不为空 执行替换逻辑
                if (StringUtils.isNotBlank(fileType)) {
                    JSONObject fileInfo = new JSONObject();
                    fileInfo.put("fileDownUrl", fileDownUrl);
                    fileInfo.put("fileType", fileType);
                    fileMap.put(serialNo, fileInfo);
                } else {
                    // A missing fileType counts as a failed replacement, so this serial is later
                    // removed from the ones sent to be signed.
                    failSet.add(serialNo);
                    LOGGER.info("Param fileType is empty");
                }
            }
        }

        // 批量替换文件，收集替换失败的流水号
        failSet.addAll(handleFileReplace(fileMap));
        // 排除替换失败的流水号
        serialNosToProcess = serialNosToProcess.stream().filter(e -> !failSet.contains(e)).collect(Collectors.toSet());
        // Failed serials are removed before the service call, so an invoice whose file could not
        // be replaced is never signed.
        List<String> list = new ArrayList<>(serialNosToProcess);

        LOGGER.info("failSet: {}, serialNosToProcess: {}", failSet, serialNosToProcess);

        Map<String, Object> result;
        // With nothing to process, FpzsService is not called and the outcome counts as success, so
        // each entry still gets a status.
        if (!CollectionUtils.isEmpty(serialNosToProcess)) {
            result = isSign ? fpzsService.signInvoice(list) : fpzsService.unSignInvoice(list);
        } else {
            result = ResultContant.createSuccessJSONObject();
        }
        // The service result must be a JSONObject for this cast to succeed.
        boolean isSuccess = ResultContant.isSuccess((JSONObject) result);
        if (isSuccess) {
            // Each entry starts as signed, and the checks below may override that. Their order
            // matters: a later match replaces the earlier message, so a file failure outranks not
            // in database, which outranks not under the bill.
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);
                String serialNo = invoice.getString("serialNo");
                invoice.put("signStatus", "1");
                // 发票不在单据下状态处理
                if (StringUtils.isNotBlank(billId) && !serialNosBind.contains(serialNo)) {
                    invoice.put("signStatus", "0");
                    invoice.put("message", ResManager.loadKDString("发票不在单据下。",
                            "BillSignService_2", "imc-rim-formplugin", new Object[0]));
                }
                // An empty serial is one that could not be resolved from type, number and code.
                if (serialNosNotInDb.contains(serialNo) || StringUtils.isEmpty(serialNo)) {
                    invoice.put("signStatus", "0");
                    invoice.put("message", ResManager.loadKDString("发票不在库中。",
                            "BillSignService_3", "imc-rim-formplugin", new Object[0]));
                }
                if (failSet.contains(serialNo)) {
                    invoice.put("signStatus", "0");
                    invoice.put("message", ResManager.loadKDString("文件更新失败。",
                            "BillSignService_4", "imc-rim-formplugin", new Object[0]));
                }
            }
            JSONObject response = new JSONObject();
            response.put("invoiceData", invoiceData);
            // 如果有单据id，则进行单据签收状态的校验
            if (StringUtils.isNotBlank(billId)) {
                response.put("billId", billId);
                // Example: with 3 bound serials and all 3 processed while signing, the bill status
                // is 14. If one file failed, only 2 are processed and it stays 13. Equal sizes
                // mean full coverage because, with a bill, the processed serials are always a
                // subset of the bound ones.
                String billSignStatus = "13";
                if (isSign && serialNosBind.size() > 0 && serialNosBind.size() == serialNosToProcess.size()) {
                    billSignStatus = "14";
                }
                response.put("bussinSysBillStatus", billSignStatus);
            }
            return ResultContant.createSuccessJSONObject(response);
        }
        // On failure the service's result is returned unchanged and no per-invoice status is
        // added.
        return result;
    }

    /**
     * Replaces the stored files for each serial in fileMap and returns the serials that did not
     * finish. Each task returns its serial on success or null otherwise, and joins are waited for
     * in list order.
     */
    private Set<String> handleFileReplace(Map<String, JSONObject> fileMap) {
        // Captured on the calling thread and copied into each task, since pool threads do not
        // share the caller's request context.
        RequestContext ctx = RequestContext.get();
        List<CompletableFuture<String>> futures = fileMap.entrySet().stream()
                .map(entry -> CompletableFuture.supplyAsync(() -> {
                    // 继承Request Context
                    RequestContext.copyAndSet(ctx);
                    String serialNo = entry.getKey();
                    JSONObject filePram = entry.getValue();
                    String downloadUrl = filePram.getString("fileDownUrl");
                    // 下载文件并上传到rim空间
                    JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(downloadUrl, null);
                    String fileType = filePram.getString("fileType");
                    String newType = fileInfo.getString("file_type");
                    // 未传fileType时，用文件类型代替
                    if (StringUtils.isBlank(fileType) && StringUtils.isNotBlank(newType)) {
                        if ("ofd".equals(newType)){
                            fileType = "4";
                        } else if ("pdf".equals(newType)) {
                            fileType = "1";
                        } else if ("xml".equals(newType)){
                            fileType = "9";
                        } else {
                            fileType = "2";
                        }
                    }
                    String filePath = fileInfo.getString("file_url");
                    // Returning null leaves this serial in the failed set.
                    if (StringUtils.isEmpty(filePath)) {
                        LOGGER.info("销项发票文件下载文件失败{}-{}", serialNo, filePath);
                        return null;
                    }
                    // Returns null if reading the file fails; the conversions below then receive
                    // null, and any error they throw is caught and the serial fails.
                    byte[] fileContent = getContent(filePath);
                    if (StringUtils.isEmpty(fileType)){
                        fileType = FileUtils.getFileType(filePath);
                    }
                    // The stored path derived from the download URL is the base name for converted
                    // outputs, with .jpg or .pdf appended.
                    String path = FileUploadUtils.getSnapshotPathByUploadUrl(downloadUrl);
                    LOGGER.info("handleFileReplace>>> fileType: {}, path: {}", fileType, path);
                    try {
                        String ofdUrl = "";
                        String imageUrl = "";
                        String pdfUrl = "";
                        String xmlUrl = "";
                        // For type 1, a JPG is rendered from the PDF; for type 4, both a JPG and a
                        // PDF are made from the OFD; types 2 and 9 keep the file as image or XML.
                        // Any other code leaves every URL blank, so only update_time and
                        // original_type change.
                        if ("1".equalsIgnoreCase(fileType)){
                            imageUrl = FileConvertUtils.pdf2imageAndUpload(fileContent, serialNo + ".jpg", path + ".jpg");
                            pdfUrl = filePath;
                        } else if ("4".equalsIgnoreCase(fileType)){
                            imageUrl = FileConvertUtils.ofd2image(fileContent, 0, serialNo + ".jpg", path + ".jpg");
                            pdfUrl = FileConvertUtils.ofd2pdf(fileContent, serialNo + ".pdf", path + ".pdf");
                            ofdUrl = filePath;
                        } else if ("2".equals(fileType)) {
                            imageUrl = filePath;
                        } else if ("9".equals(fileType)){
                            xmlUrl = filePath;
                        }
                        LOGGER.info("handleFileReplace>>> ofdUrl: {}, imageUrl: {}, pdfUrl: {}", ofdUrl, imageUrl, pdfUrl);
                        String tenantNo = TenantUtils.getTenantNo();
                        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                        DynamicObject fileDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id",
                                new QFilter[]{tenantFilter, serialFilter});
                        // Without an existing rim_invoice_file row for this tenant and serial,
                        // nothing is saved and the serial counts as failed.
                        if (fileDynamicObject == null){
                            return null;
                        }
                        // queryOne returned only the id, so the full object is loaded before it
                        // can be changed and saved.
                        fileDynamicObject = BusinessDataServiceHelper.loadSingle(fileDynamicObject.get("id"), "rim_invoice_file");
                        fileDynamicObject.set("update_time", new Date());
                        fileDynamicObject.set("original_type", fileType);
                        // Blank URLs leave the stored values as they were, so a PDF upload keeps
                        // any earlier OFD or XML URL.
                        setValueIfNotBlank(fileDynamicObject, "pdf_url", pdfUrl);
                        setValueIfNotBlank(fileDynamicObject, "ofd_url", ofdUrl);
                        setValueIfNotBlank(fileDynamicObject, "xml_url", xmlUrl);
                        setValueIfNotBlank(fileDynamicObject, "snapshot_url", imageUrl);
                        setValueIfNotBlank(fileDynamicObject, "image_url", imageUrl);
                        // Save failures are caught and logged separately from conversion failures,
                        // but both end as a failed serial.
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{fileDynamicObject});
                            return serialNo;
                        } catch (Throwable t) {
                            LOGGER.error("保存发票文件报错", t);
                            return null;
                        }
                    } catch (Throwable t) {
                        LOGGER.info("handleFileReplace>>> Throwable: {}", t);
                        return null;
                    }
                }, executorService)).collect(Collectors.toList());
        // 创建最终失败的容器
        Set<String> failedList = new HashSet<>(fileMap.keySet());
        // Any exception thrown before the inner try, such as one from the download, surfaces here
        // as a CompletionException and the serial stays failed. Removing null is a no-op.
        for (CompletableFuture<String> future : futures) {
            try {
                String serialNo = future.join();
                failedList.remove(serialNo);
            } catch (CompletionException e) {
                LOGGER.error("handleFileReplace>>> future join error:", e);
            }
        }
        return failedList;
    }

    /**
     * A blank value never overwrites what the object already holds.
     */
    private void setValueIfNotBlank(DynamicObject dynamicObject, String property, String value){
        if (StringUtils.isNotBlank(value)){
            dynamicObject.set(property, value);
        }
    }

    /**
     * Opens the stored attachment through the file service, decodes the stream and reads all of
     * its bytes. Returns null on IOException.
     */
    private byte[] getContent(String filePath) {
        try (InputStream fileInputStream =
                     UrlServiceUtils.getAttachmentDecodedStream(
                             FileServiceFactory.getAttachmentFileService().getInputStream(filePath))) {
            return FileUtils.getByte(fileInputStream);
        } catch (IOException e) {
            LOGGER.info("读取文件失败{}", filePath);
            return null;
        }
    }

    /**
     * 通过单据id+单据类型+来源系统，计算出单据的所有发票流水号
     * @param expenseId 单据id
     * @param resource 来源系统
     * @param bussinSysCode 来源系统
     * @param entityId 单据类型
     */
    private List<String> queryInvoiceSerialNos(String expenseId, String resource, String bussinSysCode, String entityId) {
        // 根据费控单据关系表获取所有流水号
        DynamicObjectCollection serialCollection = new DynamicObjectCollection();
        // With no bill id, no query runs and an empty list is returned.
        if (StringUtils.isNotEmpty(expenseId)) {
            // 优先使用业务系统编码，未传时沿用来源
            resource = StringUtils.isNotBlank(bussinSysCode) ? bussinSysCode : resource;
            // 1. 使用单据号查询
            ExpenseService expenseService = new ExpenseService();
            ExpenseDTO expenseDTO = new ExpenseDTO();
            expenseDTO.setExpenseId(expenseId);
            expenseDTO.setEntityId(entityId);
            expenseDTO.setResource(resource);
            // 按单据号、单据类型、来源构造查询条件
            QFilter idFilter = expenseService.getExpenseRelationQFilter(expenseDTO,
                    "expense_id" ,"entityid","resource");
            // First attempt: matches expense_id, entityid and resource as built by ExpenseService.
            serialCollection = QueryServiceHelper.query("rim_expense_relation",
                    "serial_no", new QFilter[]{idFilter});
            QFilter historyDataFilter = null;
            QFilter entityIdFilter = null;
            QFilter resourceFilter = null;
            if (StringUtils.isNotEmpty(resource)){
                resourceFilter = new QFilter("resource","=", resource);
            }
            // 2. 使用“单据类型_单据号”方式查询
            if (StringUtils.isNotEmpty(entityId)){
                entityIdFilter = new QFilter("entityid", "=", entityId);
                // Older rows may store the bill id as entity type, underscore, bill id; for
                // example entityId er and expenseId 100 give er_100. This form is not built when
                // the id already starts with the entity type.
                if (!expenseId.startsWith(entityId)){
                    historyDataFilter = new QFilter("expense_id", "=", entityId + '_' + expenseId);
                }
            }
            // 第一种方式查不到时，再用“单据类型_单据号”方式查询
            if (CollectionUtils.isEmpty(serialCollection) && historyDataFilter != null){
                // 兼容历史数据按“单据类型_单据号”写入的情况
                serialCollection = QueryServiceHelper.query("rim_expense_relation",
                        "serial_no,create_time", new QFilter[]{historyDataFilter, resourceFilter, entityIdFilter});
            }
        }
        return serialCollection.stream().map(e -> e.getString("serial_no"))
                .collect(Collectors.toList());
    }

    /**
     * Indexes the tenant's stored invoices by serial_no. When the loader returns null the map is
     * empty; two records with the same serial_no make toMap throw IllegalStateException.
     */
    private Map<String, DynamicObject> queryInvoiceData(List<String> serialNos) {
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] data = InvoiceQueryService.loadBySerialNo("rim_invoice", tenantNo, serialNos);
        if (data == null) {
            return new HashMap<>(0);
        } else {
            return Arrays.stream(data)
                    .collect(Collectors.toMap(e -> e.getString("serial_no"), e -> e));
        }
    }

}
