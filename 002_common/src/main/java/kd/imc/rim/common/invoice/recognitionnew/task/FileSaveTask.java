/*
 * Creates or updates the rim_invoice_file row for one invoice serial number as a Callable run off
 * the caller's thread, with the caller's request context installed first. call() reads the stored
 * invoice and file rows and decides whether an existing record must be kept unchanged. Otherwise
 * it resolves the OFD, PDF, XML, image and snapshot URLs from the invoice JSON or a ledger URL,
 * optionally downloads and re-uploads each one, derives original_type and saves. When any of the
 * five URL fields differs from the loaded row, a history row holding the old values is written.
 * The returned JSON is empty on success or skip, and carries errcode "0001" only when no OFD, PDF
 * or image URL is left.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance handles one serial number. On the kept-record path, call() writes the stored
 * original-state values back into invoiceJson, so a caller holding that object sees the change.
 */
public class FileSaveTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileSaveTask.class);
    private String serialNo;
    private JSONObject invoiceJson;
    /**
     * Captured on the submitting thread; call() installs it so that tenant lookups and service
     * helpers run under the caller's identity.
     */
    private RequestContext ctx;

    public FileSaveTask(RequestContext ctx, String serialNo, JSONObject invoiceJson) {
        this.serialNo = serialNo;
        this.invoiceJson = invoiceJson;
        this.ctx = ctx;
    }

    @Override
    public JSONObject call() {
        // Must run before TenantUtils and the query and save helpers below, because they read the
        // current request context.
        RequestContext.copyAndSet(ctx);

        logger.info("FileSaveTask coming:{}", serialNo);

        String isOriginal = invoiceJson.getString("isOriginal");
        JSONObject result = new JSONObject();
        String tenantNo = TenantUtils.getTenantNo();

        // Both lookups filter on tenant and serial number; queryOne yields one row or null, and
        // the invoice row may be null even when a file row exists.
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice",
                                                                      "invoice_type, original_state,original_time,continuous_no,company_seal,check_status",
                                                                      new QFilter[]{ tenantFilter, serialFilter });
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
                                                                        "id,original_state,snapshot_url",
                                                                        new QFilter[]{ tenantFilter, serialFilter });
        // Stays "0" unless a file row exists, no XML URL is in play and the invoice row is found;
        // it is read only by the kept-record check below.
        String originalState = "0";
        Map<String, Object> oldMap = null;
        // A non-empty value selects the XML path, where only xml_url is written and all other URL
        // resolution is skipped.
        String xmlUrlTemp = invoiceJson.getString("xmlUrl");
        String fileHash = invoiceJson.getString("fileHash");
        boolean fileExists = false;
        String wxOriginalState = "";
        boolean wxStateFlag = false;
        boolean isAwsFlag = false;
        //xml文件优先使用awsXmlUrl
        if (StringUtils.isNotEmpty(invoiceJson.getString("awsXmlUrl"))
                && "xml".equalsIgnoreCase(invoiceJson.getString("fileType"))) {
            // The awsXmlUrl is always downloaded here (downFile is true) whatever the config says.
            // If the detected type is not xml, for example an uploaded "pdf", xmlUrlTemp is
            // cleared and the general URL path runs instead.
            xmlUrlTemp = replaceUrl(invoiceJson.getString("awsXmlUrl"));
            Pair<String, String> pair = downAndUpload(xmlUrlTemp, "xml", true);
            if ("xml".equalsIgnoreCase(pair.getRight())) {
                xmlUrlTemp = pair.getLeft();
            } else {
                xmlUrlTemp = "";
            }
        }
        // On bad JSON the exception is swallowed, so wxStateFlag stays false and wxOriginalState
        // stays "".
        try {
            if (StringUtils.isNotEmpty(invoiceJson.getString("originalStateInfo"))) {
                JSONObject info = JSONObject.parseObject(invoiceJson.getString("originalStateInfo"));
                String prevOriginalState = info.getString("prev_original_state");
                wxOriginalState = info.getString("original_state");
                //原件状态由非原件变为原件
                wxStateFlag = !"1".equals(prevOriginalState) && "1".equals(wxOriginalState);
            }
        } catch (Exception e) {
            //原件状态信息解析失败时忽略
        }
        // A new row leaves oldMap null, so saveHis writes no history for it.
        if (fileIdDynamicObject == null) {
            //如果不存在，则先新建一个
            fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileIdDynamicObject.set("tenant_no", tenantNo);
            fileIdDynamicObject.set("serial_no", serialNo);
            fileIdDynamicObject.set("create_time", new Date());
            fileIdDynamicObject.set("update_time", new Date());
            if (StringUtils.isNotEmpty(xmlUrlTemp)) {
                fileIdDynamicObject.set("original_filename", invoiceJson.getString("fileName"));
                fileIdDynamicObject.set("original_state", "0");
            }
        } else {
            fileExists = true;
            // Reloaded as a full entity because queryOne fetched only three columns. The
            // pre-change field map is captured for the history comparison.
            fileIdDynamicObject =
                    BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            oldMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
            fileIdDynamicObject.set("update_time", new Date());
            if (StringUtils.isEmpty(xmlUrlTemp)) {
                String fileState = fileIdDynamicObject.getString("original_state");
                String main_check_status = "";
                if (mainDynamicObject != null) {
                    originalState = mainDynamicObject.getString("original_state");
                    main_check_status = mainDynamicObject.getString("check_status");
                }
                String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
                String checkStatus = invoiceJson.getString("checkStatus");
                // checkFlag holds when the incoming checkStatus is present and not "1" while the
                // stored invoice has check_status "1". Together with an existing snapshot, the
                // stored file is kept and nothing is saved.
                boolean checkFlag = !StringUtils.isEmpty(checkStatus) && !"1".equals(checkStatus) && "1".equals(main_check_status);
                if (checkFlag && !StringUtils.isEmpty(fileSnapshotUrl)) {
                    return result;
                }
                // When the stored invoice is already an original with a snapshot, and the input is
                // not a non-original to original transition, the record is kept. The stored state
                // fields are copied into invoiceJson when the file row is original or the input is
                // not a confirmed original. Example: fileState "0", originalState "1", isOriginal
                // "true" gives stateFlag_2 false, so invoiceJson is left as is and the method
                // still returns.
                boolean existStateFlag = mainDynamicObject != null && "1".equals(originalState) && !StringUtils.isEmpty(fileSnapshotUrl);
                if (existStateFlag && !wxStateFlag) {
                    boolean stateFlag = "1".equals(fileState);
                    String invoiceOriginalState = invoiceJson.getString("originalState");
                    boolean stateFlag_2 = !"1".equals(fileState)
                            && (!"1".equals(invoiceOriginalState) || !"true".equals(isOriginal));
                    if (stateFlag || stateFlag_2) {
                        invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
                        invoiceJson.put("originalTime",
                                        DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"),
                                                                        "yyyy-MM-dd HH:mm:ss"));
                        invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
                        invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
                    }
                    return result;
                }
                // Cleared so the setters below rebuild these from the current input; otherwise a
                // stale OFD or PDF URL would survive and still decide original_type.
                fileIdDynamicObject.set("ofd_url", "");
                fileIdDynamicObject.set("pdf_url", "");
                fileIdDynamicObject.set("original_type", "");
            }
        }

        String fileType = invoiceJson.getString("fileType");
        // A missing fileType defaults to "2".
        if (StringUtils.isEmpty(fileType)) {
            fileType = "2";
        }
        if (StringUtils.isEmpty(xmlUrlTemp)) {
            // Any config value other than "0", including a missing one, enables downloading.
            boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
            fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
            fileIdDynamicObject.set("region", invoiceJson.getString("region"));
            fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));

            if (StringUtils.isNotEmpty(invoiceJson.getString("fileName"))) {
                fileIdDynamicObject.set("original_filename", invoiceJson.getString("fileName"));
            } else {
                fileIdDynamicObject.set("original_filename", invoiceJson.getString("originalFileName"));
            }
            // A missing originalState takes the parsed wxOriginalState, which can be "". A value
            // of "1" becomes "1" only with isOriginal "true"; every other case becomes "0".
            if (StringUtils.isEmpty(invoiceJson.getString("originalState"))) {
                fileIdDynamicObject.set("original_state", wxOriginalState);
            } else if ("true".equals(isOriginal) && "1".equals(invoiceJson.getString("originalState"))) {
                fileIdDynamicObject.set("original_state", "1");
            } else {
                fileIdDynamicObject.set("original_state", "0");
            }
            String kdCloudUrl = getKdCloudUrl();
            //底账URL存在时不再按文件地址重新判断原件类型
            if (!StringUtils.isEmpty(kdCloudUrl)) {
                // A ledger URL makes the type from setFileType(obj, fileType) final by skipping
                // the one-argument derivation after this branch.
                isAwsFlag = true;
            }
            //配置需要下载文件，并且原来有文件信息
            if (downFile && fileExists && kdCloudUrl != null && kdCloudUrl.startsWith("http")) {
                boolean isDz = kdCloudUrl.indexOf("/public/pdf/") > 0
                            || kdCloudUrl.indexOf("/file/") > 0 && kdCloudUrl.indexOf("/pdf/") > 0;
                if (isDz) {
                    //电子发票.直接使用已经保存的底账
                    logger.info("文件已经存在{}底账文件{}不覆盖", serialNo, kdCloudUrl);
                    return result;
                }
            }
            // The ledger file is fetched once here. Its detected type then drives which setter
            // below accepts the re-uploaded URL.
            if (kdCloudUrl != null && kdCloudUrl.startsWith("http")) {
                //下载并上传底账文件，同时取出文件格式
                JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(kdCloudUrl, serialNo);
                fileType = fileInfo.getString("file_type");
                kdCloudUrl = fileInfo.getString("file_url");
                logger.info("kdcloudurl下载返回：{}", fileInfo);
            }
            // Order matters. Image runs before snapshot because the snapshot falls back to
            // image_url and then overwrites it. setFileType runs last because it reads the URLs
            // set above.
            setOfdUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
            setPdfUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
            setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setXmlUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
            setFileType(fileIdDynamicObject, fileType);

            // If no usable file URL remains, nothing is saved and errcode "0001" is returned.
            boolean flag = StringUtils.isEmpty(fileIdDynamicObject.getString("ofd_url"))
                           && StringUtils.isEmpty(fileIdDynamicObject.getString("pdf_url"))
                           && StringUtils.isEmpty(fileIdDynamicObject.getString("image_url"));
            if (flag) {
                result.put("errcode", "0001");
                return result;
            }
        } else {
            // Only xml_url changes here. Other fields keep the values of the new or reloaded row.
            fileIdDynamicObject.set("xml_url", xmlUrlTemp);
        }
        if (!isAwsFlag) {
            // Priority on the saved URLs decides original_type when no ledger URL was used,
            // including on the XML path.
            setFileType(fileIdDynamicObject);
        }
        logger.info("保存发票文件：{},{},{},{},{}", serialNo, fileType, fileIdDynamicObject.getString("snapshot_url"),
                                                fileIdDynamicObject.getString("image_url"),
                                                fileIdDynamicObject.getString("pdf_url"));
        fileIdDynamicObject.set("file_hash", fileHash);
        // newMap is taken after saving, so it reflects exactly what was persisted.
        SaveServiceHelper.save(new DynamicObject[]{ fileIdDynamicObject });
        Map<String, Object> newMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
        saveHis(oldMap, newMap);
        return result;
    }

    /**
     * Writes the pre-change values, not the new ones, into rim_invoice_file_his by copying every
     * property of that entity except id from oldMap. It runs only when fileChange finds a
     * differing URL field, which needs both maps non-null. Any exception is only logged, so the
     * main save is unaffected.
     */
    public static void saveHis(Map<String, Object> oldMap, Map<String, Object> newMap) {
        if (fileChange(oldMap, newMap)) {
            try {
                DynamicObject hisObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_his");
                DataEntityPropertyCollection typeCollect = hisObject.getDataEntityType().getProperties();
                for (IDataEntityProperty property : typeCollect) {
                    if ("id".equals(property.getName())) {
                        continue;
                    }
                    hisObject.set(property.getName(), oldMap.get(property.getName()));
                }
                hisObject.set("operate_time", new Date());
                RequestContext context = RequestContext.get();
                hisObject.set("traceid", context.getTraceId());
                hisObject.set("creater", context.getUserId());
                SaveServiceHelper.save(new DynamicObject[]{ hisObject });
            } catch (Exception e) {
                logger.info("保存发票文件历史报错");
            }

        }
    }

    /**
     * URL fields whose change triggers a history row.
     */
    private static final String[] fields = {
            "ofd_url", "pdf_url", "image_url", "snapshot_url", "xml_url"
    };

    private static boolean fileChange(Map<String, Object> oldMap, Map<String, Object> newMap) {
        // A null map, as for a new row, counts as unchanged.
        if (oldMap == null || newMap == null) {
            return false;
        }
        for (String field : fields) {
            if (!fieldEqual(oldMap, newMap, field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null and "" compare equal, and values are compared by toString, so an absent field and an
     * empty string do not trigger history.
     */
    private static boolean fieldEqual(Map<String, Object> oldMap, Map<String, Object> newMap, String field) {
        Object val1 = oldMap.get(field);
        Object val2 = newMap.get(field);
        if (val1 == null) {
            val1 = "";
        }
        if (val2 == null) {
            val2 = "";
        }
        return val1.toString().equals(val2.toString());
    }

    /**
     * Priority is OFD "4", then PDF "1", then image "2", then XML "9"; with no URL at all it falls
     * back to "2".
     */
    public static void setFileType(DynamicObject fileObject) {
        if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) {
            fileObject.set("original_type", "4");
        } else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
            fileObject.set("original_type", "1");
        } else if (!StringUtils.isEmpty(fileObject.getString("image_url"))) {
            fileObject.set("original_type", "2");
        } else if (!StringUtils.isEmpty(fileObject.getString("xml_url"))) {
            fileObject.set("original_type", "9");
        } else {
            fileObject.set("original_type", "2");
        }
    }

    public static void setFileType(DynamicObject fileObject, String fileType) {
        if (!StringUtils.isEmpty(fileType)) {
            fileType = FileUtils.convertFileTypeNum(fileType);
            fileObject.set("original_type", fileType);
        }
        // The same URL priority as the one-argument overload decides the stored original_type.
        if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) {
            fileObject.set("original_type", "4");
        } else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
            fileObject.set("original_type", "1");
        } else if (!StringUtils.isEmpty(fileObject.getString("image_url"))) {
            fileObject.set("original_type", "2");
        } else if (!StringUtils.isEmpty(fileObject.getString("xml_url"))) {
            fileObject.set("original_type", "9");
        } else {
            fileObject.set("original_type", "2");
        }
    }

    /**
     * An explicit ofdUrl or ofdurl in the input wins; otherwise the ledger URL is used when
     * fileType is "ofd" or "4". After download, a detected type other than ofd clears the field.
     * Example: a re-upload detected as "pdf" leaves ofd_url "".
     */
    private void setOfdUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        String ofdUrlTemp = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{ "ofdUrl", "ofdurl" });
        if (StringUtils.isNotEmpty(ofdUrlTemp)) {
            fileIdDynamicObject.set("ofd_url", replaceUrl(ofdUrlTemp));
        } else {
            if (StringUtils.isNotEmpty(kdCloudUrl) && ("ofd".equals(fileType) || "4".equals(fileType))) {
                fileIdDynamicObject.set("ofd_url", kdCloudUrl);
            }
        }
        Pair<String, String> pair = downAndUpload(fileIdDynamicObject.getString("ofd_url"), "ofd", downFile);
        if ("ofd".equalsIgnoreCase(pair.getRight())) {
            fileIdDynamicObject.set("ofd_url", pair.getLeft());
        } else {
            fileIdDynamicObject.set("ofd_url", "");
        }
    }

    /**
     * Like setOfdUrl, but the ledger URL is also accepted when its own extension, via
     * FileUtils.getFileType, is pdf.
     */
    private void setPdfUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        String pdfUrlTemp = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{ "pdfUrl", "pdfurl" });
        if (StringUtils.isNotEmpty(pdfUrlTemp)) {
            fileIdDynamicObject.set("pdf_url", replaceUrl(pdfUrlTemp));
        } else {
            if (StringUtils.isNotEmpty(kdCloudUrl) &&
                ("pdf".equals(fileType) || "1".equals(fileType) || "pdf".equalsIgnoreCase(FileUtils.getFileType(kdCloudUrl)))) {
                fileIdDynamicObject.set("pdf_url", kdCloudUrl);
            }
        }
        Pair<String, String> pair = downAndUpload(fileIdDynamicObject.getString("pdf_url"), "pdf", downFile);
        if ("pdf".equalsIgnoreCase(pair.getRight())) {
            fileIdDynamicObject.set("pdf_url", pair.getLeft());
        } else {
            fileIdDynamicObject.set("pdf_url", "");
        }

    }

    /**
     * Reads only awsXmlUrl, since a non-XML-path run gets here; otherwise the ledger URL is used
     * when fileType or its extension is xml.
     */
    private void setXmlUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        String xmlUrlTemp = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{ "awsXmlUrl" });
        if (StringUtils.isNotEmpty(xmlUrlTemp)) {
            fileIdDynamicObject.set("xml_url", replaceUrl(xmlUrlTemp));
        } else {
            if (StringUtils.isNotEmpty(kdCloudUrl) &&
                ("xml".equals(fileType) || "9".equals(fileType) || "xml".equalsIgnoreCase(FileUtils.getFileType(kdCloudUrl)))) {
                fileIdDynamicObject.set("xml_url", kdCloudUrl);
            }
        }
        Pair<String, String> pair = downAndUpload(fileIdDynamicObject.getString("xml_url"), "xml", downFile);
        if ("xml".equalsIgnoreCase(pair.getRight())) {
            fileIdDynamicObject.set("xml_url", pair.getLeft());
        } else {
            fileIdDynamicObject.set("xml_url", "");
        }
    }

    /**
     * Takes only the input imageUrl without downloading. When it is empty, the existing image_url
     * is kept and setSnapshotUrl may reuse it.
     */
    private void setImageUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        String imageUrlTemp = invoiceJson.getString("imageUrl");
        if (StringUtils.isNotEmpty(imageUrlTemp)) {
            fileIdDynamicObject.set("image_url", replaceUrl(imageUrlTemp));
        }
    }

    /**
     * Both snapshot_url and image_url end with the same value: the processed snapshot, or the
     * current image_url when the snapshot comes back empty.
     */
    private void setSnapshotUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType,
                                boolean downFile) {
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        //snapshotUrl快照URL，fileType文件类型

        if (StringUtils.isNotEmpty(snapshotUrl)) {
            snapshotUrl = replaceUrl(snapshotUrl);
        }
        Pair<String, String> pair = downAndUpload(snapshotUrl, "jpg", downFile);
        snapshotUrl = pair.getLeft();
        fileIdDynamicObject.set("snapshot_url", pair.getLeft());
        //快照如果为空，就用图片
        if (StringUtils.isEmpty(snapshotUrl)) {
            snapshotUrl = fileIdDynamicObject.getString("image_url");
        }
        fileIdDynamicObject.set("snapshot_url", snapshotUrl);
        fileIdDynamicObject.set("image_url", snapshotUrl);
    }

    /**
     * Prefers kdcloudUrl and falls back to localUrl, both passed through replaceUrl; the result
     * can be null.
     */
    private String getKdCloudUrl() {
        //kdcloudUrl底账URL
        String kdCloudUrlTemp = replaceUrl(invoiceJson.getString("kdcloudUrl"));
        if (StringUtils.isEmpty(kdCloudUrlTemp)) {
            kdCloudUrlTemp = replaceUrl(invoiceJson.getString("localUrl"));
        }
        return kdCloudUrlTemp;
    }

    /**
     * With download disabled, or an empty or non-http URL, returns the URL unchanged with defType.
     * Otherwise it uploads under the name serialNo_defType and returns the new URL with the
     * detected type, using defType when none is detected. Example: serialNo "S1", defType "pdf",
     * detected "ofd" returns "ofd", so setPdfUrl clears pdf_url.
     */
    private Pair<String, String> downAndUpload(String url, String defType, boolean downFile) {
        if (!downFile || StringUtils.isEmpty(url) || !url.startsWith("http")) {
            return Pair.of(url, defType);
        }
        //下载并上传文件，能取出文件格式时使用取出的格式
        JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(url, serialNo + "_" + defType);
        String fileType = StringUtils.isEmpty(fileInfo.getString("file_type")) ? defType : fileInfo.getString(
                "file_type");
        return Pair.of(fileInfo.getString("file_url"), fileType);
    }

    /**
     * Returns http URLs and empty values unchanged. A file-service path containing '+' after its
     * first character is copied to a random name in the invoice directory and the new path is
     * returned. A failure returns null, which callers treat as empty.
     */
    private String replaceUrl(String url) {
        if (StringUtils.isEmpty(url) || url.startsWith("http")) {
            return url;
        }
        //包含特殊字符+的文件服务路径，转存后使用新路径
        if (url.indexOf('+') > 0) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            try (InputStream fileInputStream = service.getInputStream(url)) {
                String fileType = FileUtils.getFileType(url);
                String fileName = UUID.randomUUIDZero() + "." + fileType;
                return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName,
                                              fileInputStream);
            } catch (Exception e) {
                return null;
            }
        }
        return url;
    }

}
