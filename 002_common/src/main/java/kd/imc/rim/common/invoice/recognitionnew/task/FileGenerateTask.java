/*
 * Makes sure an invoice, identified by its serial number within the current tenant, has a stored
 * snapshot image and PDF, and records their URLs in the rim_invoice_file entity. call() finds or
 * creates the file record, then takes one of three routes: it reuses an existing snapshot, renders
 * a snapshot from a stored PDF or OFD, or, when no source file exists, builds a PDF from the
 * invoice's ledger data through generatePdf and generateEInvoice. While the work runs, two
 * short-lived cache keys per serial number, FileCache: and FileType, hold the record and its
 * original state. They are removed only on the path that saves the record. The passed invoice JSON
 * is read for inputs and is also updated in place with the resulting URLs.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.service.einvoicepdf.FullDigitalEInvoicePdfService;
import kd.imc.rim.file.service.einvoicepdf.dto.FullDigitalEInvoice;
import kd.imc.rim.file.service.einvoicepdf.dto.FullDigitalEInvoiceItem;
import kd.imc.rim.file.service.generate.FullDigitalEInvoiceTrainAndAirPdfService;
import kd.imc.rim.file.service.generate.model.FullDigitalEInvoiceAir;
import kd.imc.rim.file.service.generate.model.FullDigitalEInvoiceTrain;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

public class FileGenerateTask implements Callable<JSONObject> {
    private static final Log logger = LogFactory.getLog(FileGenerateTask.class);
    private String serialNo;
    private JSONObject invoiceJson;
    /**
     * Context captured by the submitter. call() installs it on the executing thread before
     * anything reads the tenant.
     */
    private RequestContext ctx;

    public FileGenerateTask(RequestContext ctx, String serialNo, JSONObject invoiceJson) {
        this.serialNo = serialNo;
        this.invoiceJson = invoiceJson;
        this.ctx = ctx;
    }

    @Override
    public JSONObject call() {
        // Must come first, so that the tenant number and data access below use the submitter's
        // context and not whatever this executor thread holds.
        RequestContext.copyAndSet(ctx);
        logger.info("FileGenerateTask coming:{}", serialNo);
        JSONObject result = ResultContant.createSuccessJSONObject();
        //租户id
        String tenantNo =  TenantUtils.getTenantNo();
        // An empty serial number is rejected before any lookup, because the record filter and both
        // cache keys are built from it.
        if(StringUtils.isEmpty(serialNo)){
            logger.info("FileGenerateTask serialNo is empty:{}",  serialNo);
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),"FileGenerateTask serialNo is empty");
        }
        QFilter qFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter vfnFilter = new QFilter("serial_no", "=", serialNo);
        // This light query only finds the record and its id. For an existing record, the full
        // entity is reloaded below so it can be modified and saved.
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
                "id,original_state,pdf_url,image_url,snapshot_url,tax_pdf_url,tax_ofd_url,tax_xml_url", new QFilter[]{qFilter,vfnFilter});
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        if (fileIdDynamicObject == null) {
            fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileIdDynamicObject.set("tenant_no", tenantNo);
            fileIdDynamicObject.set("serial_no", serialNo);
            fileIdDynamicObject.set("create_time", new Date());
            fileIdDynamicObject.set("update_time", new Date());
        } else {
            fileIdDynamicObject = BusinessDataServiceHelper
                    .loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            // For an existing record, empty pdf/ofd/xml URLs fall back to the tax_* columns. For
            // example, an empty pdf_url with tax_pdf_url set takes that value, and it then counts
            // as a stored source file further down.
            if(StringUtils.isEmpty(fileIdDynamicObject.getString("pdf_url"))){
                fileIdDynamicObject.set("pdf_url",fileIdDynamicObject.getString("tax_pdf_url"));
            }
            if(StringUtils.isEmpty(fileIdDynamicObject.getString("ofd_url"))){
                fileIdDynamicObject.set("ofd_url",fileIdDynamicObject.getString("tax_ofd_url"));
            }
            if(StringUtils.isEmpty(fileIdDynamicObject.getString("xml_url"))){
                fileIdDynamicObject.set("xml_url",fileIdDynamicObject.getString("tax_xml_url"));
            }
        }
        // issync is true when either snapshot_url or pdf_url is missing. Only when both are
        // present is the record's map cached under FileCache:<serialNo>, with timeout argument
        // 300.
        boolean issync = StringUtils.isEmpty(fileIdDynamicObject.getString("snapshot_url")) || StringUtils.isEmpty(fileIdDynamicObject.getString("pdf_url")) ;
        if(!issync){
            CacheHelper.put("FileCache:"+serialNo, JSON.toJSONString(DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject)),300);
        }
        // Holds the originalState written by an earlier call at the put below. A value of "1"
        // means the record is treated as already backed by a source file, so its file fields are
        // returned and nothing is saved.
        String cacheFileType = CacheHelper.get("FileType"+serialNo);
        String invoiceTypeStr = invoiceJson.getString("invoiceType");
        // The external type string is mapped to the internal Long code. That code picks the
        // convert service here and the rendering path in generatePdf.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeStr);
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType,null);
        if("1".equals(cacheFileType)){
            JSONObject data = new JSONObject();
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileIdDynamicObject);
            convertService.setFileField(data,fileMap);
            return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(), ResManager.loadKDString("文件表已经是源文件","FileGenerateTask_0",
                    "imc-rim-common",new Object[0]),data);
        }
        // A missing or empty originalState defaults to "0". It is cached with timeout 20, so only
        // a call that arrives while the value is still cached, and only when it is "1", takes the
        // early return above.
        String fileOriginalState = StringUtils.isEmpty(invoiceJson.getString("originalState"))?"0":invoiceJson.getString("originalState");
        CacheHelper.put("FileType"+serialNo,fileOriginalState,20);
        String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
        // A non-empty snapshotUrl in the incoming JSON skips all generation. The record is then
        // saved with only the URL fallbacks applied, or, if it is new, with just tenant, serial
        // and timestamps.
        if(StringUtils.isEmpty(snapshotUrl)){
            // A snapshot already on the record is returned as is. Nothing is saved, and the
            // FileType key just set is left to expire.
            if(!StringUtils.isEmpty(fileSnapshotUrl)){
                Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileIdDynamicObject);
                JSONObject data = new JSONObject();
                convertService.setFileField(data,fileMap);
                return ResultContant.createJSONObject(ErrorType.SUCCESS.getCode(), ResManager.loadKDString("文件表已经存在快照","FileGenerateTask_1",
                        "imc-rim-common",new Object[0]),data);
            }
            try {
                String pdfUrl = fileIdDynamicObject.getString("pdf_url");
                String ofdUrl = fileIdDynamicObject.getString("ofd_url");
                // If either a PDF or an OFD is stored, a snapshot is rendered from that file.
                // Otherwise the file is generated from ledger data in the else branch.
                if(!StringUtils.isEmpty(pdfUrl) || !StringUtils.isEmpty(ofdUrl) ){
                    // Both target paths sit in the invoice directory and are named by serial
                    // number, for example 123 gives 123_snap.jpg and 123_gen.pdf. The snapshot
                    // service returns the final snapshot URL, which replaces imageUrl.
                    String imageUrl = FileUploadUtils.getInvoiceDir("invoice")+"/"+fileIdDynamicObject.getString("serial_no")+"_snap.jpg";
                    String newPdfUrl = FileUploadUtils.getInvoiceDir("invoice")+"/"+fileIdDynamicObject.getString("serial_no")+"_gen.pdf";
                    SnapshotService service = new SnapshotService();
                    JSONObject createresult=null;
                    JSONObject data = new JSONObject();
                    // When both a PDF and an OFD exist, the PDF is the one rendered.
                    if(!StringUtils.isEmpty(pdfUrl)) {
                        byte[] fileContent = FileUtils.getAttachmentByte(pdfUrl);
                        createresult = service.createSnapshot(fileContent, "pdf", newPdfUrl, imageUrl);
                        imageUrl = createresult.getString("snapshotUrl");
                        data.put("localUrl",pdfUrl);
                        data.put("pdfUrl",pdfUrl);
                        data.put("kdcloudUrl",pdfUrl);
                        data.put("downloadUrl",pdfUrl);
                        data.put("fileType","1");
                        fileIdDynamicObject.set("original_type","1");
                    }else if(!StringUtils.isEmpty(ofdUrl)) {
                        byte[] fileContent = FileUtils.getAttachmentByte(ofdUrl);
                        // For an OFD, the snapshot service also produces a PDF. Its returned
                        // pdfUrl becomes the record's pdf_url and the URL in the response.
                        createresult = service.createSnapshot(fileContent, "ofd", newPdfUrl, imageUrl);
                        imageUrl = createresult.getString("snapshotUrl");
                        pdfUrl = createresult.getString("pdfUrl");
                        data.put("localUrl",pdfUrl);
                        data.put("pdfUrl",pdfUrl);
                        data.put("kdcloudUrl",pdfUrl);
                        data.put("downloadUrl",pdfUrl);
                        data.put("fileType","1");
                    }
                    // Runs after either branch, so whenever an OFD URL exists the type ends as
                    // "4", even when the snapshot came from the PDF. A record with only a PDF
                    // keeps "1".
                    if(StringUtils.isNotEmpty(ofdUrl)){
                        fileIdDynamicObject.set("original_type","4");
                    }
                    data.put("snapshotUrl",imageUrl);
                    // invoiceJson is changed in place, so whoever holds the same object sees the
                    // new URLs.
                    invoiceJson.put("imageUrl",imageUrl);
                    invoiceJson.put("ofdUrl",ofdUrl);
                    invoiceJson.put("pdfUrl",pdfUrl);
                    invoiceJson.put("snapshotUrl",imageUrl);
                    fileIdDynamicObject.set("pdf_url", pdfUrl);
                    fileIdDynamicObject.set("image_url",imageUrl);
                    fileIdDynamicObject.set("snapshot_url",imageUrl);
                    // "1" marks a snapshot taken from a stored source file. The generated branch below
                    // stores "2" instead.
                    fileIdDynamicObject.set("original_state","1");
                    result.put("data",data);
                }else {
                    // A null result covers every case in which no file was produced: type not
                    // eligible, lock not obtained, no invoice data, no items, or a rendering
                    // failure.
                    FileConvertResult fileConvertResult = generatePdf(tenantNo, serialNo, invoiceType);
                    if(fileConvertResult==null){
                        logger.info("FileGenerateTask fileConvertResult is null:{}",  serialNo);
                        return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ResManager.loadKDString("生成底账数据为空","FileGenerateTask_2",
                                "imc-rim-common",new Object[0]));
                    }

                    logger.info("生成底账数据{},{},{}",serialNo,fileConvertResult.getPdfUrl(), fileConvertResult.getImageUrl());
                    invoiceJson.put("imageUrl",fileConvertResult.getImageUrl());
                    invoiceJson.put("ofdUrl",fileConvertResult.getOfdUrl());
                    invoiceJson.put("pdfUrl",fileConvertResult.getPdfUrl());
                    invoiceJson.put("snapshotUrl",fileConvertResult.getSnapshotUrl());

                    invoiceJson.put("localUrl",fileConvertResult.getPdfUrl());
                    invoiceJson.put("kdcloudUrl",fileConvertResult.getPdfUrl());
                    invoiceJson.put("downloadUrl",fileConvertResult.getPdfUrl());
                    // State "2" marks a file generated from ledger data, in both the JSON and the
                    // record. The source-file branch stores "1".
                    invoiceJson.put("originalState",  "2");
                    fileIdDynamicObject.set("original_type", "1");
                    fileIdDynamicObject.set("pdf_url", fileConvertResult.getPdfUrl());
                    fileIdDynamicObject.set("image_url", fileConvertResult.getImageUrl());
                    fileIdDynamicObject.set("snapshot_url", fileConvertResult.getSnapshotUrl());
                    fileIdDynamicObject.set("original_state", "2");
                    JSONObject data = new JSONObject();
                    data.put("snapshotUrl",fileConvertResult.getSnapshotUrl());
                    data.put("localUrl",fileConvertResult.getPdfUrl());
                    data.put("pdfUrl",fileConvertResult.getPdfUrl());
                    data.put("kdcloudUrl",fileConvertResult.getPdfUrl());
                    data.put("downloadUrl",fileConvertResult.getPdfUrl());
                    data.put("fileType","1");
                    result.put("data",data);
                }
            }catch (Exception e){
                // Any exception from reading, rendering or converting returns a PARAM_NULL error
                // without saving. The cache keys stay until they expire.
                logger.error("生成底账数据失败{}",serialNo,e);
                logger.info("FileGenerateTask fileConvertResult is fail:{}",  serialNo);
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ResManager.loadKDString("生成底账数据失败","FileGenerateTask_3",
                        "imc-rim-common",new Object[0]));
            }

        }
        logger.info("保存底账图片：{},{},{},{}",serialNo,fileIdDynamicObject.getString("snapshot_url"),fileIdDynamicObject.getString("image_url"),fileIdDynamicObject.getString("pdf_url"));
        // Both the new-record and existing-record cases are persisted here. Clearing the two cache
        // keys afterwards happens only on this path.
        SaveServiceHelper.save(new DynamicObject[]{fileIdDynamicObject});
        CacheHelper.remove("FileCache:"+serialNo);
        CacheHelper.remove("FileType"+serialNo);
        return result;
    }


    /**
     * 生成底账数据
     */
    private FileConvertResult generatePdf(String tenantId, String serialNo, Long invoiceType) {
        //判断发票类型是否可生成底账文件
        if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType)) {
            // A distributed lock per serial number keeps concurrent tasks for the same invoice
            // from rendering at once. tryLock does not wait; if it fails, control falls through to
            // the final null. try-with-resources releases the lock.
            try (DLock lock = DLock.create("generatePdfLock" + serialNo, "generatePdfLock")) {
                if (lock.tryLock()) {
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    String tenantNo = TenantUtils.getTenantNo();
                    // Loads ledger records for the type's entity by serial number. Only the first
                    // record is converted.
                    DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity,tenantNo,new String[]{serialNo});
                    JSONObject invoiceData = null;
                    if (detail != null && detail.length > 0) {
                        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(detail[0]);
                        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
                        invoiceData = convertService.convert(mainMap);
                    }else{
                        logger.info("FileGenerateTask detail length is null or 0:{},{}",  serialNo,detail);
                        // Without a ledger record, the incoming JSON is used only when checkStatus
                        // is "1". Otherwise invoiceData stays null and null is returned.
                        String checkStatus = invoiceJson.getString("checkStatus");
                        if("1".equals(checkStatus)){
                            Object invoiceDate = invoiceJson.get("invoiceDate");
                            // A Long invoiceDate is taken as epoch milliseconds and formatted in
                            // the JVM's default zone. For example, 86400000 in a UTC zone becomes
                            // "1970-01-02". The change is written back into invoiceJson.
                            if( invoiceDate instanceof Long){
                                Date date = new Date((Long)invoiceDate);
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                String dateString = formatter.format(date);
                                invoiceJson.put("invoiceDate",dateString);
                            }
                            invoiceData = invoiceJson;
                        }

                    }

                    if (invoiceData == null) {
                        logger.info("FileGenerateTask generatePdf is null:{}", invoiceType);
                        return null;
                    }
                    PdfHandleService pdfService = new PdfHandleService();
                    JSONArray items = invoiceData.getJSONArray("items");
                    //没有明细的不生成底账文件，火车票，航空发票除外
                    if (items == null || items.size() == 0) {
                        // Invoices without items produce no file. Train and air electronic
                        // invoices are the exceptions: they go on to their own renderer.
                        if(!InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)){
                            logger.info("发票数据无明细，不生成底账数据:{},{}", serialNo);
                            return null;
                        }
                    }
                    //生成pdf文件
                    if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                        //调方法生成全数字票pdf
                        return  generateEInvoice(invoiceData);
                    }else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                        //生成航空、火车电子发票底账文件
                        FullDigitalEInvoiceTrainAndAirPdfService service = new FullDigitalEInvoiceTrainAndAirPdfService();
                        // invoiceType is overwritten with the external type code before the JSON
                        // is mapped into the air or train model. When invoiceData is invoiceJson
                        // itself, the caller's object changes too.
                        invoiceData.put("invoiceType",InputInvoiceTypeEnum.getAwsType(invoiceType));
                        byte[] elcPdfByte;
                        if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)){
                            elcPdfByte = service.createElcAir(JSON.parseObject(invoiceData.toJSONString(), FullDigitalEInvoiceAir.class));
                        }else{
                            elcPdfByte = service.createElcTrain(JSON.parseObject(invoiceData.toJSONString(), FullDigitalEInvoiceTrain.class));
                        }
                        return FileConvertUtils.convert(elcPdfByte, "pdf");
                    }else {
                        // Every other eligible type goes through the generic PdfHandleService
                        // renderer and the same PDF-to-result conversion.
                        byte[] pdfByte = pdfService.generate(invoiceData);
                        FileConvertResult fileConvertResult = FileConvertUtils.convert(pdfByte, "pdf");
                        logger.info("FileGenerateTask generatePdf is coming:{},{}", invoiceType, fileConvertResult);
                        return fileConvertResult;
                    }

                }
            } catch (Exception e) {
                // Any failure, including one while taking the lock, is logged and ends in the null
                // return below.
                logger.info("FileGenerateTask generatePdf is null:{}", e);
            }

        }
        logger.info("FileGenerateTask generatePdf is null:{}", invoiceType);
        return null;
    }
    /**
     * 生成全数字票文件
     */
    private FileConvertResult generateEInvoice(JSONObject result) {
        // Maps the converted invoice JSON into the FullDigitalEInvoice model by fixed key names
        // and marks it as an input invoice.
        FullDigitalEInvoice fullDigitalEInvoice = new FullDigitalEInvoice();
        fullDigitalEInvoice.setInput(true);
        fullDigitalEInvoice.setInvoiceNo(result.getString("invoiceNo"));
        fullDigitalEInvoice.setIssueTime(result.getDate("invoiceDate"));
        fullDigitalEInvoice.setInvoiceType(result.getString("invoiceType"));
        fullDigitalEInvoice.setBuyerName(result.getString("buyerName"));
        fullDigitalEInvoice.setBuyerTaxNo(result.getString("buyerTaxNo"));
        fullDigitalEInvoice.setSalerName(result.getString("salerName"));
        fullDigitalEInvoice.setSalerTaxNo(result.getString("salerTaxNo"));
        // The amounts are read as strings and turned into decimals by BigDecimalUtil.transDecimal.
        fullDigitalEInvoice.setInvoiceAmount(BigDecimalUtil.transDecimal(result.getString("invoiceAmount")));
        fullDigitalEInvoice.setTotalAmount(BigDecimalUtil.transDecimal(result.getString("totalAmount")));
        fullDigitalEInvoice.setTotalTaxAmount(BigDecimalUtil.transDecimal(result.getString("totalTaxAmount")));
        fullDigitalEInvoice.setDrawer(result.getString("drawer"));
        fullDigitalEInvoice.setRemark(result.getString("remark"));
        fullDigitalEInvoice.setSpecialType(result.getString("specialType"));

        JSONArray items = result.getJSONArray("items");
        // When items are absent, no item list is set. Otherwise a JSON round trip turns each item
        // object into a FullDigitalEInvoiceItem, matched by field name.
        if(items!=null){
            List<FullDigitalEInvoiceItem> fullDigitalEInvoiceItem = JSONObject.parseArray(
                    JSON.toJSONString(items), FullDigitalEInvoiceItem.class);
            fullDigitalEInvoice.setItemList(fullDigitalEInvoiceItem);
        }

        FullDigitalEInvoicePdfService service = new FullDigitalEInvoicePdfService();
        // A rendering or conversion failure is logged and gives null. call() then reports it as
        // the "ledger data empty" error.
        try {
            byte[] pdfByte = service.createPdf(fullDigitalEInvoice);
            FileConvertResult fileConvertResult = FileConvertUtils.convert(pdfByte, "pdf");
            logger.info("FileGenerateTask generateEInvoice {}", fileConvertResult);
            return fileConvertResult;
        } catch (Exception e) {
            logger.info("FileGenerateTask error:{}", e);
        }
        return null;
    }

}
