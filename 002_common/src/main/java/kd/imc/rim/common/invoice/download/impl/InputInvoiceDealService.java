/*
 * Processes one downloaded input-invoice staging record under a distributed lock keyed by its
 * serial number, and hands it to a handler chosen by data_type. Full and already-selected invoices
 * (types 2 and 3) are saved directly. Header-only invoices (type 1) are updated in place or
 * optionally verified before saving. Original files (type 4) are attached to invoices already
 * stored, and agricultural-product updates (type 9) are also handled. Each handler writes
 * sync_status and fpy_serial_no onto the staging record, and dealSingle then saves the record with
 * its incremented handle_num. call() lets a thread pool run the same processing from a copied
 * request context and a record id.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.deduction.DeductionDownService;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Implements Callable<Boolean> so that each staging record can be submitted to an executor; the
 * two fields set by the constructor are the only per-task state that call() uses.
 */
public class InputInvoiceDealService extends InvoiceDealService implements Callable<Boolean> {
    /**
     * Request context captured on the submitting thread and installed on the worker thread by
     * call() before any service helper runs.
     */
    private RequestContext rc;
    /**
     * Primary key of the rim_down_input record that call() loads and processes.
     */
    private Object id;


    public InputInvoiceDealService(RequestContext rc, Object id) {
        this.rc = rc;
        this.id = id;
    }

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDealService.class);


    /**
     * Header fields named in this list are copied between the downloaded JSON and the verification
     * result for air and train electronic tickets in checkInvoice, so these values follow the
     * download rather than the verification service.
     */
    private static final String[] AIR_TRAIN_ELE_COVER_FIELDS = {"invoiceNo", "invoiceDate", "salerName", "salerTaxNo", "invoiceAmount", "totalAmount", "invoiceStatus", "deductionPurpose", "effectiveTaxAmount", "invoiceRiskLevel", "authenticateFlag", "selectTime", "checkAuthenticateFlag", "selectAuthenticateTime", "taxPeriod", "buyerTaxNo", "manageStatus", "notDeductibleType"};

    /**
     * Takes the lock, routes the record by data_type, caps retries, saves the record and then
     * reports to updateDownAccount. When the lock is not acquired nothing is saved, so the
     * handle_num increment is lost and the record is left as it was.
     */
    @Override
    public void dealSingle(RequestContext requestContext, DynamicObject data) {
        // The attempt counter is raised before locking; the new value is what both retry-limit
        // checks below compare against, e.g. stored 3 becomes 4, which exceeds the default limit
        // of 3.
        Integer handleNum = data.getInt("handle_num");
        data.set("handle_num",++handleNum);
        String serialNo = data.getString("serial_no");
        // One lock per serial number keeps two workers from processing the same staging record at
        // the same time; try-with-resources releases it on every exit path.
        String key = "rim.dealinputinvoice-" + serialNo;
        // Default retry ceiling; only file downloads (data_type 4) raise it, to 100.
        int maxHandleNum = 3;
        try (DLock lock = LockUtils.createDLockByMd5(key, ResManager.loadKDString("处理进项发票", "InputInvoiceDealService_0", "imc-rim-common", new Object[0]))) {
            if (lock.tryLock()) {
                String dataType = data.getString("data_type");
                String invoiceJsonStr = data.getString("invoice_json_tag");
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(data.get("invoice_type"));
                JSONObject invoiceJson = JSONObject.parseObject(invoiceJsonStr);
                // The type stored on the staging record overrides any invoiceType already inside
                // the downloaded JSON, and the save service below is chosen from it.
                invoiceJson.put("invoiceType", invoiceType);
                // The buyer tax number is looked up under three alternative keys; it is also
                // written back as taxNo so that later steps see a single key.
                String buyerTaxNo = CommonUtils.getJsonValue(invoiceJson, String.class, "buyerTaxNo",
                                                             "purchaserUnifiedSocialCreditCode", "deptTaxNo");
                Long configOrg = getOrgIdByTaxNo(buyerTaxNo);

                invoiceJson.put("taxNo", buyerTaxNo);
                DeductionUtils.setTaxDownCollectInfo(invoiceJson);
                InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType.toString());
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(data.get("org"));
                // Org resolution order: the org configured for the buyer tax number if positive,
                // else the record's org, else the current context org. Example: configOrg null and
                // record org 0 leads to requestContext.getOrgId().
                if (null != configOrg && configOrg > 0) {
                    orgId = configOrg;
                } else {
                    if (orgId <= 0) {
                        orgId = requestContext.getOrgId();
                    }
                }
                invoiceJson.put("org_id", orgId);
                invoiceJson.put("rim_user", requestContext.getUserId());
                // Stays 0 unless the file-download path returns the stored invoice's type, which
                // is then passed to updateDownAccount.
                Long mainInvoiceType = 0l;
                // Types 2 and 3 share one handler; type 2 first defaults allowDeduction to "0"
                // before saving.
                if ("3".equals(dataType) || "2".equals(dataType)) {
                    if ("2".equals(dataType)) {
                        //全品目采集的发票置默认值为0
                        invoiceJson.put("allowDeduction", "0");
                    }
                    this.handleCompleteInvoice(data, dataType, invoiceType, invoiceJson, service);
                } else if ("1".equals(dataType)) {
                    this.handleHeaderInvoice(requestContext, data, invoiceType, orgId, invoiceJson, service);
                } else if ("4".equals(dataType)) {
                    // File downloads may be retried up to 100 times before the record is forced to
                    // "0", unlike the default of 3.
                    mainInvoiceType = handleInvoiceFile(data, invoiceType, invoiceJson, service);
                    maxHandleNum = 100;
                } else if ("9".equals(dataType)) {
                    //农产品发票信息更新
                    this.handleAgricInvoice(data, invoiceType, invoiceJson, service);
                } else {
                    // Any unrecognised data_type is marked "0" at once, without processing.
                    data.set("sync_status", "0");
                }
                data.set("modifytime", new Date());
                // Once the attempt count passes the ceiling, any status other than "1" is forced
                // to "0". Example: data_type 1 with handle_num 4 and no success gives "0";
                // data_type 4 with handle_num 4 keeps its status.
                if (!"1".equals(data.getString("sync_status")) && handleNum > maxHandleNum) {
                    data.set("sync_status", "0");
                }
                // The staging record is saved before the account update so its final status is
                // persisted even if updateDownAccount fails.
                SaveServiceHelper.save(new DynamicObject[]{data});
                String syncStatus = data.getString("sync_status");
                // Toll electronic invoices and customs payment books are reported as synced to
                // updateDownAccount whatever the record's own status, except when the record is a
                // file download.
                if ((InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) && !"4".equals(dataType)) {
                    syncStatus = "1";
                }
                updateDownAccount(syncStatus, serialNo, data.getString("fpy_serial_no"), data.getString("inout"), invoiceType, mainInvoiceType);

            }
        } catch (Throwable throwable) {
            data.set("modifytime", new Date());
            if (!"1".equals(data.getString("sync_status")) && handleNum > 3) {
                data.set("sync_status", "0");
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            // The failure is logged and not rethrown, so the caller sees a normal return.
            LOGGER.error("InputInvoiceDownDealTask-error:" + serialNo, throwable);
        }
    }


    /**
     * Updates an agricultural-product invoice that is already stored, matched by code, number,
     * type and tenant, or saves it as new when no match exists. Both branches end with sync_status
     * "1" and the serial number on the staging record.
     */
    private void handleAgricInvoice(DynamicObject data, Long invoiceType, JSONObject invoiceJson, InvoiceSaveService service) {
        invoiceJson.put("downResource", "agricDown");
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // trimToEmpty makes a null or padded invoice code compare as a trimmed, possibly empty,
        // string.
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // This first load fetches only id and serial_no, to decide between the update and insert
        // branches.
        DynamicObject serialObject = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,serial_no", new QFilter[]{invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter, tenantFilter});
        String serialNo = "";
        if (null != serialObject) {
            serialNo = serialObject.getString("serial_no");
            // The full main record is reloaded by id because the partial object above lacks the
            // fields that setDownAgricData and setMainInvoiceInfo write.
            DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(serialObject.get("id"), "rim_invoice");
            service.setDownAgricData(invoiceType, mainDynamicObject, invoiceJson);
            // The downloaded status is written to the main record here and to the type-specific
            // body record below, keeping both in step.
            String invoiceStatus = invoiceJson.getString("invoiceStatus");
            mainDynamicObject.set("invoice_status", invoiceStatus);
            //电子发票号码
            String etaxInvoiceNo = invoiceJson.getString("etaxInvoiceNo");
            if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
                mainDynamicObject.set("electronic_no", etaxInvoiceNo);
            }
            // Source and risk level are set before setMainInvoiceInfo, which runs last on the main
            // record before saving.
            service.setSourceAndRiskLevel(invoiceJson, mainDynamicObject);
            service.setMainInvoiceInfo(mainDynamicObject);
            // The main record, the body record and the log entry share one transaction; any
            // failure marks it for rollback and rethrows to dealSingle's catch, so sync_status is
            // not set to "1".
            try (TXHandle txHandle = TX.required()) {
                try {
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                    QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                    // The body entity is found through the entity name mapped from the invoice
                    // type plus the serial number; when no body row matches, only the main record
                    // is updated.
                    DynamicObject idObject = QueryServiceHelper.queryOne(entity, "id,serial_no", new QFilter[]{tenantFilter, serialFilter});
                    if (null != idObject) {
                        DynamicObject invoiceBody = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entity);
                        service.setDownAgricData(invoiceType, invoiceBody, invoiceJson);
                        invoiceBody.set("invoice_status", invoiceStatus);
                        SaveServiceHelper.save(new DynamicObject[]{invoiceBody});
                    }
                    saveLog(invoiceJson, serialNo);
                } catch (Throwable e) {
                    LOGGER.error("税盘下载更新发票报错", e);
                    txHandle.markRollback();
                    throw e;
                }
            }
        } else {
            // No stored invoice matched, so the save service creates one and its result provides
            // the serial number that is logged and recorded.
            InvoiceSaveResult saveResult = service.save(invoiceJson);
            serialNo = saveResult.getSerialNo();
            saveLog(invoiceJson, serialNo);
        }
        // Reached only when no exception was thrown in either branch.
        data.set("sync_status", "1");
        data.set("fpy_serial_no", serialNo);
    }

    /**
     * Writes an invoice log entry of kind deduct_authenticate for the serial number, holding the
     * agricultural processing fields, the invoice status and the current trace id. The org comes
     * from org_id, which dealSingle sets before the handler runs.
     */
    private static void saveLog(JSONObject invoice, String serialNo) {
        if (invoice == null) {
            return;
        }
        JSONObject logInfo = new JSONObject();
        logInfo.put("processingStatus",invoice.getString("processingStatus"));
        logInfo.put("farmProductType",invoice.getString("farmProductType"));
        logInfo.put("processType",invoice.getString("processType"));
        logInfo.put("selfProducedAmount",invoice.getString("selfProducedAmount"));
        logInfo.put("invoiceStatus",invoice.getString("invoiceStatus"));
        logInfo.put("traceId", RequestContext.get().getTraceId());
        InvoiceLog.insert("deduct_authenticate",
                serialNo, logInfo.toJSONString(),
                invoice.getLong("org_id"),
                CollectTypeEnum.PC_SHUIPAN.getName(), CollectTypeEnum.PC_SHUIPAN.getCode());
    }


    /**
     * Attaches downloaded XML, PDF, OFD and snapshot files to an invoice already stored in
     * rim_invoice. Each file is re-uploaded, its URL is written into the invoice's
     * rim_invoice_file row, and the row and the main invoice are then saved in one transaction. It
     * returns the stored invoice type, or 0 when the invoice is not found; every early return
     * leaves sync_status unchanged unless the attempt limit is exceeded.
     */
    private long handleInvoiceFile(DynamicObject data, Long invoiceType, JSONObject invoiceJson, InvoiceSaveService service) {
        // 为已入库的发票保存下载的原件文件，未入库的发票跳过
        QFilter invoiceTypeFilter = null;
        QFilter invoiceCodeFilter = null;
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");
        boolean maxHandleNumFlag = false;
        try {
            // handle_num was already incremented by dealSingle; the flag turns true once it
            // exceeds the configured limit (default 3), and only then does a failed download force
            // sync_status to "0". A configuration error leaves the flag false.
            int handleNum = data.getInt("handle_num");
            int fileHandlNum = InvoiceDownloadConstant.getPageSizeFromConfig(3, "input__file_handl_num");
            maxHandleNumFlag = handleNum > fileHandlNum;
        } catch (Exception ex) {
            LOGGER.info("获取最大处理配置错误");
        }

        // With invoice type 0 both the type filter and the code filter stay null, so the lookup
        // below is given null entries in their place.
        if (invoiceType != 0l) {
            invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
            // 非海关缴款书且非电子发票，匹配发票代码
            if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
            } else {
                invoiceCodeFilter = new QFilter("invoice_code", "=", "");
            }
        }

        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject serialObject =
                BusinessDataServiceHelper.loadSingle("rim_invoice",
                                                     "id,serial_no,original_state, org, invoice_type",
                                                     new QFilter[]{invoiceCodeFilter, invoiceNoFilter,
                                                                   invoiceTypeFilter, tenantFilter});

        // Files for invoices that are not yet stored are skipped; the record keeps its status and
        // can be picked up again on a later attempt.
        if (null == serialObject) {
            LOGGER.info("数电文件下载，发票未入库，跳过，发票号码：{}", invoiceNo);
            return 0;
        }
        long mainInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(serialObject.get("invoice_type"));
        String serialNo = serialObject.getString("serial_no");

        // When the record carried no type, the stored invoice's type is used and the save service
        // is rebuilt for that type.
        if (invoiceType <= 0) {
            invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(serialObject.get("invoice_type"));
            service = InvoiceSaveService.newInstance(invoiceType.toString());
        }
        boolean electricFlag = InputInvoiceTypeEnum.isEleInvoice(invoiceType);
        String originalStateElectric = "0";
        // If the stored invoice already has its original, non-electronic types are marked synced
        // immediately. Electronic types continue, but originalStateElectric "1" then limits which
        // personal URL fields may be overwritten.
        if ("1".equals(serialObject.getString("original_state"))) {
            if (!electricFlag) {
                data.set("fpy_serial_no", serialNo);
                data.set("sync_status", "1");
                return mainInvoiceType;
            }
            originalStateElectric = "1";
        }

        // 文件
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);

        // There is one file row per serial number. A new row starts with over=true; for an
        // existing row, genFlag is true when its original_state is "2", and over is true when all
        // five URL fields are blank.
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id", new QFilter[]{tenantFilter, serialFilter});
        boolean genFlag = false, over = false;
        if (null == fileIdDynamicObject) {
            fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileIdDynamicObject.set("tenant_no", tenantNo);
            fileIdDynamicObject.set("serial_no", serialNo);
            fileIdDynamicObject.set("create_time", new Date());
            fileIdDynamicObject.set("original_filename", invoiceNo);
            over = true;
        } else {
            fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            genFlag = "2".equals(fileIdDynamicObject.getString("original_state"));
            over = StringUtils.isBlank(fileIdDynamicObject.getString("ofd_url")) && StringUtils.isBlank(fileIdDynamicObject.getString("image_url"))
                    && StringUtils.isBlank(fileIdDynamicObject.getString("snapshot_url")) && StringUtils.isBlank(fileIdDynamicObject.getString("xml_url"))
                    && StringUtils.isBlank(fileIdDynamicObject.getString("pdf_url"));
        }


        fileIdDynamicObject.set("update_time", new Date());

        String ofdFile = invoiceJson.getString("ofdFile");
        String xmlFile = invoiceJson.getString("xmlFile");
        String pdfFile = invoiceJson.getString("pdfFile");
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        // A snapshot can arrive under either snapshotUrl or snapshotFile; the first non-blank one
        // is used.
        if (StringUtils.isBlank(snapshotUrl)) {
            snapshotUrl = invoiceJson.getString("snapshotFile");
        }
        // Only OFD, PDF or XML counts as an original; a snapshot alone leaves originalState "0".
        String originalState = (StringUtils.isNotEmpty(ofdFile) || StringUtils.isNotEmpty(pdfFile)
                    || StringUtils.isNotEmpty(xmlFile)) ? "1" : "0";
        // fileType starts at "2", and each format handled later overrides it in the order XML "9",
        // PDF "1", OFD "4". Example: XML and PDF both present gives "1"; all three give "4".
        String fileType = "2";
        if (StringUtils.isNotEmpty(xmlFile)) {
            // The XML link is downloaded as zip bytes; a missing download ends the method, forcing
            // "0" only past the attempt limit.
            Pair<String, byte[]> fileBytePair = FileUtils.downLoadFileToByte(xmlFile, serialNo + "_zip");
            if (fileBytePair == null || fileBytePair.getRight() == null) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            // The archive is unpacked into XML strings; empty archives end the method the same way
            // as a failed download.
            Map<String, String> zipFileMap = ZipExtractUtil.extractFileForXml(fileBytePair.getRight());
            if (CollectionUtils.isEmpty(zipFileMap)) {
                LOGGER.info("{}-zip为空", xmlFile);
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            String xmlUrl = "";
            String fileName = serialNo + "_xml" + '.' + "xml";
            // The first non-empty entry that uploads successfully is stored as serialNo_xml.xml;
            // an upload failure is logged and the next entry is tried.
            for (Map.Entry<String, String> entry : zipFileMap.entrySet()) {
                String xmlStr = entry.getValue();
                if (StringUtils.isEmpty(xmlStr)) {
                    continue;
                }
                try (ByteArrayInputStream xbrlStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"))) {
                    xmlUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, xbrlStream);
                    break;
                } catch (Exception ex) {
                    LOGGER.error("处理xml文件识别:" + xmlFile, ex);
                }
            }
            if (StringUtils.isEmpty(xmlUrl)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            // For electronic invoices the tax-side URL is always updated. The shared xml_url is
            // filled only when the main invoice has no original yet or the row had no files, and
            // then only if the field is blank or genFlag is set.
            if (electricFlag) {
                fileIdDynamicObject.set("tax_xml_url", xmlUrl);
                if ("0".equals(originalStateElectric) || over) {
                    setElecPersonFile(xmlUrl, fileIdDynamicObject, "xml_url", genFlag);
                }
            } else {
                fileIdDynamicObject.set("xml_url", xmlUrl);
            }
            fileType = "9";

        }
        // pdf 文件处理
        if (StringUtils.isNotEmpty(pdfFile)) {
            // downLoadAndUpload returns the re-uploaded URL; an empty result counts as a failed
            // download.
            pdfFile = FileUtils.downLoadAndUpload(pdfFile, serialNo + "_pdf");
            if (StringUtils.isEmpty(pdfFile)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            if (electricFlag) {
                fileIdDynamicObject.set("tax_pdf_url", pdfFile);
                if ("0".equals(originalStateElectric) || over) {
                    setElecPersonFile(pdfFile, fileIdDynamicObject, "pdf_url", genFlag);
                }
            } else {
                fileIdDynamicObject.set("pdf_url", pdfFile);
            }
            fileType = "1";
        }

        // ofd 文件处理
        if (StringUtils.isNotEmpty(ofdFile)) {
            // The OFD is handled last among the original formats, so its type "4" wins when
            // several originals are present.
            ofdFile = FileUtils.downLoadAndUpload(ofdFile, serialNo + "_ofd");
            if (StringUtils.isEmpty(ofdFile)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            if (electricFlag) {
                fileIdDynamicObject.set("tax_ofd_url", ofdFile);
                if ("0".equals(originalStateElectric) || over) {
                    setElecPersonFile(ofdFile, fileIdDynamicObject, "ofd_url", genFlag);
                }
            } else {
                fileIdDynamicObject.set("ofd_url", ofdFile);
            }
            fileType = "4";
        }

        // 快照文件处理
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, serialNo + "_snap");
            if (StringUtils.isEmpty(snapshotUrl)) {
                if (maxHandleNumFlag) {
                    data.set("sync_status", "0");
                }
                return mainInvoiceType;
            }
            // An electronic snapshot fills snapshot_url and image_url only while the main invoice
            // has no original; unlike the other formats, the over condition is not applied here.
            if (electricFlag) {
                if ("0".equals(originalStateElectric)) {
                    setElecPersonFile(snapshotUrl, fileIdDynamicObject, "snapshot_url", genFlag);
                    setElecPersonFile(snapshotUrl, fileIdDynamicObject, "image_url", genFlag);
                }
            } else {
                fileIdDynamicObject.set("snapshot_url", snapshotUrl);
                fileIdDynamicObject.set("image_url", snapshotUrl);
            }
        } else if (genFlag) {
            fileIdDynamicObject.set("snapshot_url", "");
            fileIdDynamicObject.set("image_url", "");
        }

        // The file row's original_state is replaced by the value computed from this download, even
        // when it was "2" before.
        fileIdDynamicObject.set("original_state", originalState);
        // original_type is overwritten only when an original arrived and the main invoice had
        // none; otherwise it is filled only if empty. Example: an electronic invoice already
        // marked original keeps its existing type.
        if ("1".equals(originalState) && "0".equals(originalStateElectric)) {
            fileIdDynamicObject.set("original_type", fileType);
        } else {
            if (StringUtils.isEmpty(fileIdDynamicObject.getString("original_type"))) {
                fileIdDynamicObject.set("original_type", fileType);
            }
        }
        // Image geometry fields are reset because they describe a previous image, not the newly
        // uploaded files.
        fileIdDynamicObject.set("rotation_angle", null);
        fileIdDynamicObject.set("region", null);
        fileIdDynamicObject.set("pixel", null);

        // Signing is requested only for electronic invoices whose main record has no original yet
        // and that belong to a positive org, as decided by the tax_file_auto_sign parameter of
        // that org.
        String needSign = "0";
        if ("0".equals(originalStateElectric) && electricFlag) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(serialObject.get("org"));
            if (orgId > 0) {
                needSign = SysParamUtil.getSysParamByOrgId(Long.valueOf(orgId), "tax_file_auto_sign") ? "1" : "0";
            }
        }

        //保存到文件表中
        try (TXHandle txHandle = TX.required()) {
            try {
                FileSaveTask.setFileType(fileIdDynamicObject, "");
                // original_type is read after setFileType has run on the row, and this value
                // drives the extension written below.
                String originalType = fileIdDynamicObject.getString("original_type");
                SaveServiceHelper.save(new DynamicObject[]{fileIdDynamicObject});
                // For electronic invoices the main original_state follows needSign rather than
                // file presence. Example: an electronic PDF with signing off gives "0", so the
                // main record is not marked; a non-electronic PDF gives "1".
                originalState = electricFlag ? needSign : originalState;
                DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(serialObject.get("id"), "rim_invoice");
                mainDynamicObject.set("modifytime", new Date());
                if ("1".equals(originalState)) {
                    mainDynamicObject.set("original_state", originalState);
                    mainDynamicObject.set("original_time", new Date());
                    service.setMainInvoiceInfo(mainDynamicObject);
                }
                //向主单中写入文件后缀类型
                if ("4".equals(originalType)) {
                    InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "ofd");
                } else if ("1".equals(originalType)) {
                    InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "pdf");
                } else if ("9".equals(originalType)) {
                    InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, "xml");
                }
                SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                // The staging record is marked synced only after both saves succeed.
                data.set("fpy_serial_no", serialNo);
                data.set("sync_status", "1");
            } catch (Throwable e) {
                LOGGER.error("保存发票文件报错", e);
                txHandle.markRollback();
                throw e;
            }
        }
        return mainInvoiceType;
    }

    /**
     * 设置电子原件，字段为空或需重新生成时写入
     */
    private void setElecPersonFile(String filePath, DynamicObject fileIdDynamicObject, String propertyName, boolean genFlag) {
        // A personal file URL is written only when the target field is blank or regeneration is
        // requested, and never with a blank path.
        if ((StringUtils.isBlank(fileIdDynamicObject.getString(propertyName)) || genFlag) && !StringUtils.isBlank(filePath)) {
            fileIdDynamicObject.set(propertyName, filePath);
        }
    }

    /**
     *   处理全品目采集及已勾选采集的发票
     * @param data
     * @param dataType 1--自动采集抬头， 2--全品目采集， 3--已勾选采集, 4--文件下载
     * @param invoiceType
     * @param invoiceJson
     * @param service
     */
    private void handleCompleteInvoice(DynamicObject data, String dataType, Long invoiceType, JSONObject invoiceJson, InvoiceSaveService service) {
        // Verification status defaults to "1" when the download provides none; deleteCheckCache
        // runs before any save.
        String checkStatus = invoiceJson.getString("checkStatus");
        if (StringUtils.isEmpty(checkStatus)) {
            checkStatus = "1";
        }
        invoiceJson.put("checkStatus", checkStatus);
        DeductionUtils.deleteCheckCache(invoiceJson, invoiceType);
        //销售清单类发票按查验结果标记
        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
            RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
        }
        //航空电子运输
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            convertAirEle(invoiceJson);
        }
        //铁路电子
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            convertTrainEle(invoiceJson);
        }
        String remark = invoiceJson.getString("remark");
        // Only red-letter types with a negative total take the branch below. The original code and
        // number are taken from the remark only when missing, and the results are written back
        // only when a remark exists.
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoiceJson.get("totalAmount"));
        //如果发票类型为红字发票，提取原发票代码、原发票号码
        if (Arrays.asList(InputInvoiceTypeEnum.getRedInvoiceType()).contains(invoiceType) && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            String originalInvoiceCode = invoiceJson.getString("originalInvoiceCode");
            String originalInvoiceNo = invoiceJson.getString("originalInvoiceNo");
            if (StringUtils.isNotEmpty(remark)) {
                // Full-width colons are normalised to ASCII so that the remark extraction below
                // sees a single separator form.
                remark = remark.replaceAll("：", ":");
                if (StringUtils.isEmpty(originalInvoiceNo)) {
                    originalInvoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                }
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    // Two remark labels are tried in turn for the original invoice code; the
                    // second is used only if the first yields nothing.
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
                invoiceJson.put("originalInvoiceCode", originalInvoiceCode);
                invoiceJson.put("originalInvoiceNo", originalInvoiceNo);
            }
        }
        // handleTaxFullInvoice returns a serial number when it handled an existing invoice; an
        // empty result means a new save that keeps the downloaded org and creates no user
        // relation.
        String serialNo = DeductionDownService.handleTaxFullInvoice(service, invoiceJson);
        if (StringUtils.isEmpty(serialNo)) {
            service.notOverrideOrg(invoiceJson);
            invoiceJson.put("needUserRelation", "0");
            InvoiceSaveResult saveResult = service.save(invoiceJson);
            serialNo = saveResult.getSerialNo();
        }
        invoiceJson.put("serialNo", serialNo);
        String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
        //处理销售清单发票的附件关联
        if ("1".equals(isSaleListInvoice)) {
            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
        }
        data.set("fpy_serial_no", serialNo);
        // Already-selected collection (type 3) ends as synced "1"; full-category collection (type
        // 2) is set to "0".
        if ("3".equals(dataType)) {
            data.set("sync_status", "1");
        } else {
            data.set("sync_status", "0");
        }

    }

    /**
     * 铁路电子客票数据处理
     *  从票价明细提取税率，从特定业务信息提取乘车信息
     * @param invoiceJson
     */
    private void convertTrainEle(JSONObject invoiceJson) {
        // Maps a train electronic ticket into header fields: the tax rate comes from the fare
        // item, and the travel details come from the first specBusinessInfo entry. A null input
        // returns at once.
        if (invoiceJson == null) {
            return;
        }
        String invoiceNo = invoiceJson.getString("invoiceNo");
        JSONArray items = invoiceJson.getJSONArray("items");
        if (!CollectionUtils.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject jsonObject = items.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                //商品名称
                String goodsName = jsonObject.getString("goodsName");
                //商品编号
                String goodsCode = jsonObject.getString("goodsCode");
                //金额
                String detailAmount = jsonObject.getString("detailAmount");
                //税额
                String taxAmount = jsonObject.getString("taxAmount");
                //税率
                String taxRate = jsonObject.getString("taxRate");
                // If several fare items exist, the last one's tax rate wins.
                if (StringUtils.isNotBlank(goodsName) && goodsName.contains("票价")) {
                    invoiceJson.put("taxRate", taxRate);
                }
            }
        }
        JSONArray specBusinessInfoArray = invoiceJson.getJSONArray("specBusinessInfo");
        if (!CollectionUtils.isEmpty(specBusinessInfoArray)) {
            // Only the first business-info entry is read; a null first entry stops processing
            // without setting any travel fields.
            JSONObject jsonObject = specBusinessInfoArray.getJSONObject(0);
            if (jsonObject == null) {
                return;
            }
            //出发日期
            String trainTimeStr = jsonObject.getString("date");
            Date trainTime = null;
            //火车时间：HH:mm
            String departureTime = jsonObject.getString("time");
            //乘客姓名
            String passengerName = jsonObject.getString("passengerName");
            //出发地
            String startPlace = jsonObject.getString("startPlace");
            //目的地
            String endPlace = jsonObject.getString("endPlace");
            //身份证号
            String idCardNo = jsonObject.getString("idCardNo");
            //车次 编号
            String trainNumber = jsonObject.getString("trainNumber");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(trainTimeStr)) {
                try {
                    // A date that cannot be parsed is only logged, and trainTime is then left
                    // unset.
                    trainTime = DateUtils.stringToDate(trainTimeStr, "yyyy-MM-dd");
                    invoiceJson.put("trainTime", trainTime);
                } catch (Exception e) {
                    LOGGER.info("数电火车票，乘机日期转换异常，发票号码:{}, time {}", invoiceNo, trainTimeStr);
                }
            }
            invoiceJson.put("departureTime", departureTime);
            invoiceJson.put("passengerName", passengerName);
            invoiceJson.put("departureStation", startPlace);
            invoiceJson.put("destinationStation", endPlace);
            // An ID number is copied and then masked in place by encodeIDNumber with length 8; a
            // blank ID leaves customerIdentityNum untouched.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(idCardNo)) {
                invoiceJson.put("customerIdentityNum", idCardNo);
                //身份证号脱敏
                InvoiceCheckUtils.encodeIDNumber(invoiceJson, "customerIdentityNum", 8);
            }

            invoiceJson.put("trainNum", trainNumber);

        }

    }


    /**
     * 航空电子客票数据处理
     *  从票价、燃油附加费、民航发展基金明细提取金额，从航空运输明细提取乘机信息
     * @param invoiceJson
     */
    private void convertAirEle(JSONObject invoiceJson) {

        // Maps an air electronic ticket: the fare, fuel surcharge and development-fund items
        // supply amounts, and the first air-transport detail supplies the flight fields. These
        // fields are written both onto the header and onto a single new line item.
        if (invoiceJson == null) {
            return;
        }
        String invoiceNo = invoiceJson.getString("invoiceNo");
        JSONArray items = invoiceJson.getJSONArray("items");
        if (!CollectionUtils.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject jsonObject = items.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                //商品名称
                String goodsName = jsonObject.getString("goodsName");
                //商品编号
                String goodsCode = jsonObject.getString("goodsCode");
                //金额
                String detailAmount = jsonObject.getString("detailAmount");
                //税额
                String taxAmount = jsonObject.getString("taxAmount");
                //税率
                String taxRate = jsonObject.getString("taxRate");
                // One item may match several of the checks below; if several items match the same
                // check, the last one wins.
                if (StringUtils.isNotBlank(goodsName)) {
                    if (goodsName.contains("票价")) {
                        invoiceJson.put("taxRate", taxRate);
                        invoiceJson.put("ticketPrice", detailAmount);
                    }
                    if (goodsName.contains("燃油附加费")) {
                        invoiceJson.put("fuelSurcharge", detailAmount);
                    }
                    if (goodsName.contains("民航发展基金")) {
                        invoiceJson.put("airportConstructionFee", detailAmount);
                    }
                }

            }
        }
        JSONArray airTransportDetailList = invoiceJson.getJSONArray("airTransportDetailList");
        if (!CollectionUtils.isEmpty(airTransportDetailList)) {
            // Only the first detail row is used; a null first row returns before the items list is
            // replaced.
            JSONObject jsonObject = airTransportDetailList.getJSONObject(0);
            if (jsonObject == null) {
                return;
            }
            //乘客姓名
            String passengerName = jsonObject.getString("passengerName");
            //出发地
            String startPlace = jsonObject.getString("startPlace");
            //承运人
            String carrier = jsonObject.getString("carrier");
            //身份证号
            String idCardNo = jsonObject.getString("idCardNo");
            //乘机日期时间
            String time = jsonObject.getString("time");
            //目的地
            String endPlace = jsonObject.getString("endPlace");
            //航班号
            String flightNumber = jsonObject.getString("flightNumber");
            List<JSONObject> newItems = new ArrayList<>(1);
            JSONObject item = new JSONObject();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(time)) {
                try {
                    // The date is parsed with seconds; a failure is logged and carrierDate is then
                    // left unset.
                    Date carrierDate = DateUtils.stringToDate(time, "yyyy-MM-dd HH:mm:ss");
                    item.put("carrierDate", carrierDate);
                    invoiceJson.put("carrierDate", carrierDate);
                } catch (Exception e) {
                    LOGGER.info("数电飞机票，乘机日期转换异常，发票号码:{}, time {}", invoiceNo, time);
                }
                //航班时间：截取：HH:mm
                if (time.length() > 16) {
                    String airTime = time.substring(11, 16);
                    item.put("airTime", airTime);
                    invoiceJson.put("airTime", airTime);
                }
            }

            invoiceJson.put("customerName", passengerName);
            item.put("placeOfDeparture", startPlace);
            invoiceJson.put("placeOfDeparture", startPlace);
            item.put("carrier", carrier);
            invoiceJson.put("carrier", carrier);
            item.put("destination", endPlace);
            invoiceJson.put("destination", endPlace);
            item.put("flightNum", flightNumber);
            invoiceJson.put("flightNum", flightNumber);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(idCardNo)) {
                invoiceJson.put("customerIdentityNum", idCardNo);
                //身份证号脱敏
                InvoiceCheckUtils.encodeIDNumber(invoiceJson, "customerIdentityNum", 8);
            }

            newItems.add(item);
            // The original line items are replaced by the one synthesized flight item whenever a
            // usable detail row exists.
            invoiceJson.put("items", newItems);
        }

    }

    /**
     * 处理身份证号显示
     * @param invoice
     * @param key
     * @param enlength
     */
    private void dealIDNumber(JSONObject invoice, String key, int enlength) {
        // Rebuilds a displayed ID number around a masked middle taken from idNumMiddle. For an
        // 18-character ID, enlength 4 keeps the first 10 and last 4 characters, and enlength 8
        // keeps the first 6 and last 4. Other lengths of 2 or more drop the last 2 characters and
        // append the middle; a 1-character ID is written back unchanged.
        String idNumMiddle = invoice.getString("idNumMiddle");
        String customerIdNo = invoice.getString(key);
        String start = "";
        String end = "";
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(customerIdNo)) {
            if (customerIdNo.length() == 18) {
                if (enlength == 4) {
                    start = customerIdNo.substring(0, 10);
                    end = customerIdNo.substring(14, 18);
                } else if (enlength == 8) {
                    start = customerIdNo.substring(0, 6);
                    end = customerIdNo.substring(14, 18);
                }
                // Nothing is replaced unless idNumMiddle is present; for an 18-character ID with
                // an enlength other than 4 or 8, start and end stay empty and only the middle is
                // written.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(idNumMiddle)
                        && kd.bos.dataentity.utils.StringUtils.isNotEmpty(customerIdNo)) {
                    invoice.put(key, start + idNumMiddle + end);
                }
            } else if (customerIdNo.length() >= 2) {
                start = customerIdNo.substring(0, customerIdNo.length() - 2);
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(idNumMiddle)
                        && kd.bos.dataentity.utils.StringUtils.isNotEmpty(customerIdNo)) {
                    invoice.put(key, start + idNumMiddle);
                }
            } else {
                invoice.put(key, customerIdNo);
            }
        }

    }

    /**
     *   处理抬头采集的发票
     * @param requestContext 系统相关信息
     * @param data 采集记录单
     * @param invoiceType 发票类型
     * @param orgId 组织
     * @param invoiceJson
     * @param service
     */
    private void handleHeaderInvoice(RequestContext requestContext, DynamicObject data,
                                     Long invoiceType, Long orgId, JSONObject invoiceJson, InvoiceSaveService service) {
        // This flag marks the JSON as a header download; checkInvoice later tests it to decide
        // whether downloaded fields override the verification result.
        invoiceJson.put("headerDownFlag", "1");
        // The left value tells whether an existing invoice was updated, and the right value
        // carries its serial number.
        Pair<Boolean, String> updatePair = DeductionDownService.isUpdateDownInvoice(service, invoiceType, invoiceJson);
        String downResource = invoiceJson.getString("downResource");
        // Header and initialisation sources skip verification: unmatched invoices are saved with
        // delete "2", and the record is always marked synced.
        if ("inputHeader".equals(downResource) || "inputInit".equals(downResource)) {
            if (updatePair.getLeft()) {
                data.set("fpy_serial_no", updatePair.getRight());
            } else {
                invoiceJson.put("delete", "2");
                InvoiceSaveResult saveResult = service.save(invoiceJson);
                data.set("fpy_serial_no", saveResult.getSerialNo());
            }
            data.set("sync_status", "1");
        } else {
            if (updatePair.getLeft()) {
                data.set("sync_status", "1");
                data.set("fpy_serial_no", updatePair.getRight());
            } else {
                // Other sources with no existing invoice go through configurable verification
                // before saving.
                checkInvoice(requestContext, data, invoiceType, orgId, invoiceJson, service);
            }
        }

    }


    /**
     *   按配置查验并保存抬头发票
     * @param requestContext 系统相关信息
     * @param data 采集记录单
     * @param invoiceType 发票类型
     * @param orgId 组织
     * @param invoiceJson
     * @param service
     */
    private void checkInvoice(RequestContext requestContext, DynamicObject data,
                              Long invoiceType, Long orgId, JSONObject invoiceJson, InvoiceSaveService service) {
        // The verification switch is cached per org. When it is missing from the cache it comes
        // from cacheConfig, then from the global rim_deduction setting, defaulting to "1"; only
        // the global fallback is cached here, for the configured value (default 15) times 60.
        String cacheKey = "down_check_config_key" + orgId;
        String isCheck = CacheHelper.get(cacheKey);
        if (StringUtils.isEmpty(isCheck)) {
            Pair<Long, String> configPair = cacheConfig(null, orgId);
            isCheck = configPair.getRight();
            if (StringUtils.isEmpty(isCheck)) {
                String invoiceCheck = RimConfigUtils.getConfig("rim_deduction", "down_invoice_check");
                isCheck = Optional.ofNullable(invoiceCheck).filter(org.apache.commons.lang3.StringUtils::isNotEmpty).orElse("1");
                int hours = InvoiceDownloadConstant.getPageSizeFromConfig(15, "check_config_mins");
                CacheHelper.put(cacheKey, isCheck, hours * 60);
            }
        }
        // A value of "1" stops saving invoices that were not verified or that failed verification,
        // in the branches below.
        String isNotSave = RimConfigUtils.getConfig("rim_deduction", "not_down_uncheck_save");
        boolean isOrdinaryInvoice = invoiceType != null ? InputInvoiceTypeEnum.isOrdinaryInvoice(invoiceType) : false;
        // dateFlag is true when the invoice date is on or after a fixed cutoff. A missing
        // invoiceDate makes compareTo throw a NullPointerException, which this ParseException
        // catch does not handle, so it propagates to dealSingle.
        boolean dateFlag = false;  //标记是在2025-07-28之前还是之后
        Date invoiceDates = invoiceJson.getDate("invoiceDate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse("2025-07-28 00:00:00");
            if (invoiceDates.compareTo(date) >= 0) {
                dateFlag = true;
            }
        } catch (ParseException e) {
            // Ignore if date format invalid
        }

        // Verification runs when the switch is "1" or "2", the type is not an ordinary invoice,
        // and it is not an air electronic ticket dated on or after the cutoff.
        if (("1".equals(isCheck) || "2".equals(isCheck)) && !isOrdinaryInvoice &&
                !(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && dateFlag)
        ) {
            String invoiceCode = invoiceJson.getString("invoiceCode");
            String invoiceNo = invoiceJson.getString("invoiceNo");
            // 通行费、海关缴款书、代扣代缴不查验
            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                if (!"1".equals(isNotSave)) {
                    invoiceJson.put("checkStatus", "3");
                    InvoiceSaveResult tollSaveResult = service.save(invoiceJson);
                    data.set("fpy_serial_no", tollSaveResult.getSerialNo());
                }
                data.set("sync_status", "1");
                return;
            }
            Date invoiceDate = invoiceJson.getDate("invoiceDate");
            BigDecimal invoiceAmount = invoiceJson.getBigDecimal("invoiceAmount");
            // Some types are verified with the tax-inclusive total instead of the pre-tax amount.
            if (InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)) {
                invoiceAmount = invoiceJson.getBigDecimal("totalAmount");
            }
            String checkCode = invoiceJson.getString("checkCode");
            CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate,
                    invoiceAmount, checkCode, null);
            Map<String, Object> extMap = Maps.newHashMap();
            extMap.put("orgId", orgId);
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            extMap.put("taxNo", taxNo);
            extMap.put("eid", requestContext.getUserId());
            checkParam.setExtMap(extMap);
            // The error code "0000" is treated as success; any other result goes to the failure
            // branch.
            CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
            if ("0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                // The result object is serialised to JSON and parsed back, so that field
                // standardisation and merging with the downloaded data run on a plain JSONObject.
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                String checkStatus = invoiceData.getString("checkStatus");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                ConvertFieldUtil.getStandardInvoice(invoiceData);
                InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();
                downService.updateNewDeductData(invoiceData, invoiceJson);
                //航空、铁路电子客票以下载数据覆盖查验结果中的指定字段
                if ("1".equals(invoiceJson.getString("headerDownFlag")) && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType))) {
                    // A missing total is derived as amount plus tax. Example: invoiceAmount 100.00
                    // and totalTaxAmount 6.00 give "106.00"; a NumberFormatException is only
                    // logged.
                    if (StringUtils.isBlank(invoiceJson.getString("totalAmount")) && StringUtils.isNotBlank(invoiceJson.getString("invoiceAmount"))
                    && StringUtils.isNotBlank(invoiceJson.getString("totalTaxAmount"))) {
                        try {
                            BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoiceJson.getString("invoiceAmount"))
                                    .add(BigDecimalUtil.transDecimal(invoiceJson.getString("totalTaxAmount")));
                            invoiceJson.put("totalAmount", String.valueOf(totalAmount));
                        } catch (NumberFormatException e) {
                            LOGGER.info("类型转换异常，{}", e);
                        }
                    }
                    CommonUtils.copyData(invoiceData, invoiceJson, AIR_TRAIN_ELE_COVER_FIELDS);
                    if (StringUtils.isNotBlank(invoiceJson.getString("salerName"))) {
                        invoiceData.put("salerName", invoiceJson.getString("salerName"));
                        invoiceData.put("sellerName", invoiceJson.getString("salerName"));
                    }
                }
                if (service != null) {
                    invoiceData.put("org_id", orgId);
                    invoiceData.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
                    invoiceData.put("rim_user", requestContext.getUserId());
                    DeductionUtils.setTaxDownCollectInfo(invoiceData);
                    // Switch "1" saves the verified data. Switch "2" verifies without saving, yet
                    // still marks the record synced at the end.
                    if ("1".equals(isCheck)) {
                        invoiceData.put("needUserRelation", "0");
                        InvoiceSaveResult saveResult = service.save(invoiceData);
                        invoiceData.put("serialNo", saveResult.getSerialNo());
                        String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                        if ("1".equals(isSaleListInvoice)) {
                            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                        }
                        data.set("fpy_serial_no", saveResult.getSerialNo());
                    }
                }
                data.set("sync_status", "1");
            } else {
                // A failed verification is saved with checkStatus "2" unless saving is disabled.
                // With switch "1" the record's status is not set here, so it stays as it was until
                // the retry limit in dealSingle applies.
                if (!"1".equals(isNotSave)) {
                    invoiceJson.put("checkStatus", "2");
                    invoiceJson.put("needUserRelation", "0");
                    InvoiceSaveResult failedSaveResult = service.save(invoiceJson);
                    data.set("fpy_serial_no", failedSaveResult.getSerialNo());
                }
            }
            if ("2".equals(isCheck)) {
                data.set("sync_status", "1");
            }
        } else {
            // Air electronic tickets from the cutoff on are saved unverified with totalAmount 0
            // and a tax-inclusive amount computed as amount plus tax. Example: 200 plus 18 gives
            // 218.
            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && dateFlag) {
                LOGGER.info("2025年7月28日之后的输电飞机票，票头不查验，直接保存");
                invoiceJson.put("totalAmount", 0);
                BigDecimal totalTaxInclAmount = kd.imc.rim.common.utils.BigDecimalUtil.transDecimal(invoiceJson.get("invoiceAmount"))
                        .add(kd.imc.rim.common.utils.BigDecimalUtil.transDecimal(invoiceJson.get("totalTaxAmount")));
                invoiceJson.put("totalTaxInclAmount", totalTaxInclAmount);
            }
            // checkStatus "3" marks an invoice saved without verification; the record is marked
            // synced whether or not saving is disabled.
            invoiceJson.put("checkStatus", "3");
            if (!"1".equals(isNotSave)) {
                if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                }
                invoiceJson.put("needUserRelation", "0");
                InvoiceSaveResult noCheckSaveResult = service.save(invoiceJson);
                invoiceJson.put("serialNo", noCheckSaveResult.getSerialNo());
                String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                }
                data.set("fpy_serial_no", noCheckSaveResult.getSerialNo());
            }

            data.set("sync_status", "1");
        }

    }

    @Override
    public Boolean call() throws Exception {
        // The captured context must be installed before loading, because BusinessDataServiceHelper
        // works against the current thread's context. A failure while loading propagates to the
        // executor, and true is returned once dealSingle returns.
        RequestContext.copyAndSet(rc);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, mainEntityType);
        dealSingle(rc, data);
        return true;
    }
}
