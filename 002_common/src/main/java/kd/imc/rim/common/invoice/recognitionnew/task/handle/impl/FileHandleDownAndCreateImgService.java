/*
 * Queues invoice-file download tasks and, when a task runs, collects the invoice's OFD, PDF and
 * XML addresses and writes them onto the tenant's rim_invoice_file record, optionally marking the
 * main invoice as signed. insert creates the pending rim_invoice_file_aws row. doBusiness then
 * calls querySimFile, which either reads simulated-invoice file rows (resolving remote addresses
 * through getDownloadUrlElec, downXmlFormZip and downIsmcFile) or falls back to dealOtherFile for
 * the task's own download_url. success queues a DOWN_TYPE_GEN task when no file record exists.
 * downIsmcFile reaches a platform configured in invsm_param_configuration through getIsmcConfig,
 * getAppToken, login and encryptAcessToken, and the only state shared across calls is the static
 * logger.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handler for tasks whose down type is DOWN_TYPE_IMG2; the DOWN_TYPE constants and the newInstance
 * factory used below come from FileHandleService.
 */
public class FileHandleDownAndCreateImgService extends FileHandleService {
    private static final Log logger = LogFactory.getLog(FileHandleDownAndCreateImgService.class);

    @Override
    public void insert(String fileId, JSONObject object) {
        // The old row with the same id and IMG2 down type is deleted first, so repeated inserts
        // for one fileId leave a single fresh pending row instead of colliding on the id.
        QFilter filter1 = new QFilter("id", "=", fileId);
        QFilter filter2 = new QFilter("down_type", "=", DOWN_TYPE_IMG2);
        DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[]{filter1, filter2});

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        // fileId serves as both primary key and serial_no; doBusiness and success later look up
        // invoice records by this serial_no.
        obj.set("serial_no", fileId);
        obj.set("deal_times", 0);
        obj.set("update_time", new Date());
        obj.set("status", "0");
        obj.set("create_time", new Date());
        String invoiceType = object.getString("invoiceType");
        String fileType = object.getString("fileType");
        // The invoice type is kept in attachment_name; success reads it back from there when it
        // queues the snapshot task.
        obj.set("attachment_name", invoiceType);
        obj.set("download_url", object.getString("fileUrl"));
        obj.set("file_type", fileType);
        obj.set("down_type", DOWN_TYPE_IMG2);

        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Returns a map from file type ("ofd", "pdf", "xml", "jpg") to a stored file address. If no
     * simulated invoice matches the serial_no as order number, the map is empty and doBusiness
     * returns false.
     */
    private Map<String, String> querySimFile(DynamicObject object) {
        String serialNo = object.getString("serial_no");
        QFilter filter1 = new QFilter("orderno", "=", serialNo);
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "invoiceno", filter1.toArray());
        if (invoice == null) {
            return new HashMap<>(1);
        }

        String invoiceNo = invoice.getString("invoiceno");
        // 电子票才取模拟的文件
        if (invoiceNo.length() == 20) {
            Map<String, String> map = new HashMap<>(4);

            QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
            DynamicObjectCollection collect = QueryServiceHelper.query("sim_vatinvoice_file",
                    "filetype,remotefileurl,localfileurl", filter.toArray());
            for (DynamicObject obj : collect) {
                String filetype = obj.getString("filetype");
                String localfileurl = obj.getString("localfileurl");
                String remotefileurl = obj.getString("remotefileurl");

                // A local address wins over a remote one. A row with both empty adds nothing, and
                // map keys are the stored filetype values exactly as written, so getOriginalType
                // only matches lower-case "ofd", "pdf" and "xml".
                if (StringUtils.isNotEmpty(localfileurl)) {
                    map.put(filetype, localfileurl);
                } else if (StringUtils.isNotEmpty(remotefileurl)) {
                    String local = getDownloadUrlElec(remotefileurl, serialNo,filetype);
                    if (local != null) {
                        map.put(filetype, local);
                    } else {
                        // A null result, which comes from a failed XML archive extraction,
                        // discards every entry gathered so far, so the task fails rather than
                        // saving a partial set of addresses.
                        return new HashMap<>(4);
                    }
                }
            }
            return map;
        } else {
            return dealOtherFile(object);
        }
    }

    /**
     * Returns true only after the file record and, when needed, the main invoice are saved. It
     * returns false when no OFD, PDF or XML address was found or when any Exception occurs.
     */
    @Override
    public boolean doBusiness(DynamicObject object) {
        Map<String, String> fileMap = querySimFile(object);

        String originalType = getOriginalType(fileMap);
        if (StringUtils.isEmpty(originalType)) {
            return false;
        }

        String serialNo = object.getString("serial_no");

        try {
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
                    "id,original_state,snapshot_url", new QFilter[]{tenantFilter, serialFilter});
            // 生成快照
            boolean genFlag = false;
            // 是否新生成
            boolean newFlag = false;
            if (fileIdDynamicObject == null) {
                fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
                fileIdDynamicObject.set("tenant_no", tenantNo);
                fileIdDynamicObject.set("serial_no", serialNo);
                newFlag = true;
                fileIdDynamicObject.set("create_time", new Date());
                fileIdDynamicObject.set("update_time", new Date());
            } else {
                // queryOne fetched only three fields, so the full entity is loaded before fields
                // are changed and saved.
                fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
                fileIdDynamicObject.set("update_time", new Date());
                // 生成快照
                genFlag = "2".equals(fileIdDynamicObject.getString("original_state"));
            }
            // 新建或需重新生成时全部覆盖,否则只更新有值的地址
            if (genFlag || newFlag) {
                fileIdDynamicObject.set("tax_ofd_url", fileMap.get("ofd"));
                fileIdDynamicObject.set("ofd_url", fileMap.get("ofd"));
                fileIdDynamicObject.set("pdf_url", fileMap.get("pdf"));
                fileIdDynamicObject.set("tax_pdf_url", fileMap.get("pdf"));
                fileIdDynamicObject.set("xml_url", fileMap.get("xml"));
                fileIdDynamicObject.set("tax_xml_url", fileMap.get("xml"));
                fileIdDynamicObject.set("image_url", fileMap.get("jpg"));
                fileIdDynamicObject.set("snapshot_url", fileMap.get("jpg"));
                fileIdDynamicObject.set("original_type", originalType);
            } else {
                String ofd = fileMap.get("ofd");
                if (StringUtils.isNotEmpty(ofd)) {
                    fileIdDynamicObject.set("tax_ofd_url", ofd);
                    fileIdDynamicObject.set("ofd_url", ofd);
                }
                String pdf = fileMap.get("pdf");
                if (StringUtils.isNotEmpty(pdf)) {
                    fileIdDynamicObject.set("pdf_url", pdf);
                    fileIdDynamicObject.set("tax_pdf_url", pdf);
                }
                String xml = fileMap.get("xml");
                if (StringUtils.isNotEmpty(xml)) {
                    fileIdDynamicObject.set("xml_url", xml);
                    fileIdDynamicObject.set("tax_xml_url", xml);
                }
            }
            // The format markers are set after the addresses are filled in, just before the record
            // is saved.
            FileSaveTask.setFileType(fileIdDynamicObject, null);

            DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice",
                    "id,org, invoice_type", new QFilter[]{tenantFilter, serialFilter});
            // Defaults used when no main invoice matches are original_state "0" and invoice type
            // 0, which leave needSign at "0".
            String originalStateElectric = "0";
            Long invoiceType = 0L;
            if (mainObject != null) {
                invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.getLong("invoice_type"));
                mainObject = BusinessDataServiceHelper.loadSingle(mainObject.get("id"), "rim_invoice");
                originalStateElectric = mainObject.getString("original_state");
            }

            // 尚未签名时按组织参数决定是否签名
            String needSign = "0";
            // Signing is requested only when a main invoice exists, its original_state is not
            // already "1", its org id is positive and that org's tax_file_auto_sign parameter is
            // true.
            if (!"1".equals(originalStateElectric) && mainObject != null) {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
                if (orgId > 0L) {
                    needSign = SysParamUtil.getSysParamByOrgId(orgId, "tax_file_auto_sign") ? "1" : "0";
                }
            }

            // Both saves share one transaction. Any Throwable marks it for rollback and is
            // rethrown, so neither save persists; Exceptions then reach the outer catch and return
            // false, while Errors propagate out of the method.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{fileIdDynamicObject});

                    // 生成签名文件
                    if (mainObject != null && "1".equals(needSign)) {
                        mainObject.set("original_state", "1");
                        mainObject.set("original_time", new Date());
                        mainObject.set("modifytime", new Date());
                        // The save service is chosen by the invoice type id. If none exists, the
                        // signed state set in memory above is never saved.
                        InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType.toString());
                        if (service != null) {
                            service.setMainInvoiceInfo(mainObject);
                            SaveServiceHelper.save(new DynamicObject[]{mainObject});
                        }
                    }
                } catch (Throwable e) {
                    logger.error("保存发票文件报错", e);
                    h.markRollback();
                    throw e;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("生成快照失败:" + serialNo, e);
            return false;
        }
    }

    /**
     * Priority is OFD, then PDF, then XML, giving codes "4", "1" and "9". For example, a map
     * holding only pdf and xml yields "1", and an empty map yields "", which makes doBusiness
     * stop.
     */
    private String getOriginalType(Map<String, String> fileMap) {
        if (StringUtils.isNotEmpty(fileMap.get("ofd"))) {
            return "4";
        }
        if (StringUtils.isNotEmpty(fileMap.get("pdf"))) {
            return "1";
        }
        if (StringUtils.isNotEmpty(fileMap.get("xml"))) {
            return "9";
        }
        return "";
    }

    /**
     * 处理其他的情况文件先下载,再转换成 pdf
     */
    private Map<String, String> dealOtherFile(DynamicObject object) {
        String download_url = object.getString("download_url");
        String serialNo = object.getString("serial_no");
        Map<String, String> map = new HashMap<>(4);
        String filePath = download_url;
        byte[] fileContent = null;
        String fileType = null;
        if (StringUtils.isNotEmpty(download_url) && download_url.startsWith("http")) {
            boolean proxy = download_url.indexOf("piaozone") > 0;
            // For an http address the file is downloaded and re-uploaded. The reported file type
            // is preferred, and the task's file_type is used only when the download reports none.
            JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(download_url, null);
            fileType = StringUtils.isEmpty(fileInfo.getString("file_type")) ? object.getString("file_type") : fileInfo.getString("file_type");
            filePath = fileInfo.getString("file_url");

            if (StringUtils.isEmpty(filePath)) {
                logger.info("销项发票文件下载文件失败{}-{}", serialNo, filePath);
                return map;
            }
            // The bytes are read back from the uploaded copy so that OFD conversion below has
            // content to work on.
            fileContent = getContent(filePath);
        } else {
            // A non-http address is treated as a file-service path. Content that is missing or is
            // the short "not exist." reply triggers a fetch through downIsmcFile, whose uploaded
            // path then replaces filePath.
            filePath = download_url;
            fileContent = getContent(filePath);
            if (!exists(fileContent)) {
                fileContent = null;
            }
            if (fileContent == null) {
                String downPath = downIsmcFile(filePath);
                if (downPath == null) {
                    logger.info("销项发票文件获取文件内容失败{}-{}", serialNo, filePath);
                    return map;
                }
                filePath = downPath;
                fileContent = getContent(downPath);
            }
        }
        logger.info("FileHandleDownAndCreateImgService filePath: {},{}", filePath, fileType);
        if (StringUtils.isNotEmpty(filePath)) {
            if (StringUtils.isEmpty(fileType)) {
                fileType = FileUtils.getFileType(filePath);
            }
            logger.info("fileType: {}", fileType);
            // The snapshot path is derived from the original download_url, not from the
            // re-uploaded filePath, and serves as the base name for the converted PDF.
            String path = FileUploadUtils.getSnapshotPathByUploadUrl(download_url);
            logger.info("path: {}", path);
            try {
                if ("pdf".equalsIgnoreCase(fileType)) {
                    map.put("pdf", filePath);
                } else if ("ofd".equalsIgnoreCase(fileType)) {
                    map.put("ofd", filePath);
                    String pdfUrl = FileConvertUtils.ofd2pdf(fileContent, serialNo + ".pdf", path + ".pdf");
                    map.put("pdf", pdfUrl);
                }
            } catch (Throwable t) {
                logger.info("FileHandleDownAndCreateImgService Throwable: {}", t);
            }
        }
        return map;
    }

    /**
     * 下载压缩包,取出其中的xml文件并上传
     */
    private String downXmlFormZip(String fileUrl, String serialNo) {
        String xmlUrl = null;
        try {
            Pair<String, byte[]> fileBytePair = FileUtils.downLoadFileToByte(fileUrl, serialNo+"_zip");
            if (fileBytePair == null || fileBytePair.getRight() == null) {
                logger.info("销项发票文件xmlUrl文件下载文件失败{}-{}", serialNo, fileUrl);
                return null;
            }
            Map<String, String> zipFileMap = ZipExtractUtil.extractFileForXml(fileBytePair.getRight());
            if (CollectionUtils.isEmpty(zipFileMap)) {
                logger.info("销项发票文件xmlUrl文件下载文件失败{}-{}", serialNo, fileUrl);
                return null;
            }
            String fileName = serialNo + "_xml" +'.'+ "xml";
            for (Map.Entry<String, String> entry : zipFileMap.entrySet()) {
                String xmlStr = entry.getValue();
                if (StringUtils.isEmpty(xmlStr)) {
                    continue;
                }
                // A failed upload of one entry is logged and the loop moves on to the next entry;
                // break stops after the first success, so later XML entries are ignored.
                try (ByteArrayInputStream xbrlStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"))) {
                    xmlUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, xbrlStream);
                    // 上传完成后退出
                    break;
                } catch (Exception e) {
                    logger.error("处理xml文件识别:" + fileUrl + ":{}", e);
                }
            }
        } catch (Exception e) {
            logger.error("处理xml文件识别:" + fileUrl + ":{}", e);
        }
        if (StringUtils.isEmpty(xmlUrl)) {
            logger.info("销项发票文件xmlUrl文件下载文件失败{}-{}", serialNo, fileUrl);
            return null;
        }
         return xmlUrl;
    }

    /**
     * Resolves one remote address. An http XML address goes through archive extraction, and any
     * other http address is replaced by its re-uploaded URL, which may be empty if the download
     * failed. A non-http path stays as it is when readable, is swapped for the ISMC download when
     * it is not, and is returned unchanged when that also fails. A blank address gives null.
     */
    private String getDownloadUrlElec(String fileUrl,String serialNo,String filetype){
        if (StringUtils.isNotBlank(fileUrl)) {
            byte[] fileContentElec = null;
            if (StringUtils.isNotEmpty(fileUrl) && fileUrl.startsWith("http")) {
                if("xml".equalsIgnoreCase(filetype)){
                    return downXmlFormZip(fileUrl,serialNo);
                }
                JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(fileUrl, null);
                fileUrl = fileInfo.getString("file_url");
                if (StringUtils.isEmpty(fileUrl)) {
                    logger.info("销项发票文件xmlUrl或pdf文件下载文件失败{}-{}", serialNo, fileUrl);
                }
            } else {
                fileContentElec = getContent(fileUrl);
                if (!exists(fileContentElec)) {
                    fileContentElec = null;
                }
                if (fileContentElec == null) {
                    String downPath = downIsmcFile(fileUrl);
                    if (downPath != null) {
                        fileUrl = downPath;
                    } else {
                        logger.info("销项发票文件获取文件内容失败{}-{}", serialNo, fileUrl);
                    }
                }
            }
            return fileUrl;
        }else{
            return null;
        }
    }

    /**
     * Writes filePath into the property only when the property is currently blank or genFlag is
     * set, and never writes a blank path over an existing value.
     */
    private void setElecPersonFile(String filePath, DynamicObject fileIdDynamicObject, String propertyName, boolean genFlag) {
        if (StringUtils.isBlank(fileIdDynamicObject.getString(propertyName)) || genFlag) {
            if (StringUtils.isNotBlank(filePath)) {
                fileIdDynamicObject.set(propertyName, filePath);
            }
        }
    }

    /**
     * Treats content shorter than 100 bytes that contains "not exist." as a missing-file reply. A
     * 15-byte body "file not exist." gives false. Null, or content of 100 bytes or more, counts as
     * existing, so callers check for null separately.
     */
    private boolean exists(byte[] fileContent) {
        if (fileContent != null && fileContent.length < 100) {
            // The bytes are decoded with the platform default charset, which is enough for
            // matching this ASCII marker.
            String str = new String(fileContent);
            return str.indexOf("not exist.") < 0;
        }
        return true;
    }

    /**
     * Reads the whole attachment from the file service through the decoding stream wrapper and
     * closes it afterwards. An IOException is logged and gives null; other exceptions propagate.
     */
    private byte[] getContent(String filePath) {
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(filePath))) {
            byte[] fileContent = FileUtils.getByte(fileInputStream);
            return fileContent;
        } catch (IOException e) {
            logger.info("读取文件失败{}", filePath);
        }
        return null;
    }

    @Override
    public void success(DynamicObject object) {
        try {
            String serialNo = object.getString("serial_no");
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
                    "id,original_state,pdf_url,image_url,snapshot_url", new QFilter[]{tenantFilter, serialFilter});
            if (fileIdDynamicObject == null) {
                // 生成快照
                FileHandleService service = FileHandleService.newInstance(DOWN_TYPE_GEN);
                JSONObject json = new JSONObject();
                // attachment_name holds the invoice type that insert stored there, and it is
                // passed on under the same invoiceType key.
                json.put("invoiceType", object.getString("attachment_name"));
                service.insert(serialNo, json);
            }
        } catch (Exception e) {
            logger.info("生成地址数据失败");
        }
    }

    /**
     * Fetches a file from the configured ISMC platform and re-uploads it, returning the new
     * address or null. It returns null when the config is empty, when login returns null because
     * settings are missing, or on any Exception, which also absorbs the MsgException thrown by
     * login and getAppToken.
     */
    public String downIsmcFile(String url) {
        try {
            JSONObject ismcConfig = getIsmcConfig();
            if (ismcConfig.isEmpty()) {
                return null;
            }
            String token = login(ismcConfig.getString("url"), ismcConfig.getString("appid"), ismcConfig.getString("appsecuret"),
                    ismcConfig.getString("accountid"), ismcConfig.getString("user"), "UserName");
            if (token == null) {
                return null;
            }
            // The path is appended to the query string as it is, without URL encoding.
            String fileUrl = ismcConfig.getString("url") + "/attachment/download.do?path=" + url;
            String downUrl = null;
            try {
                downUrl = encryptAcessToken(fileUrl, token);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            String urlFileType = FileUtils.getFileType(url);
            String fileName = null;

            // Only PDF, OFD and image paths get a stable name, the MD5 hex of the path plus its
            // extension. Other types pass a null file name to the upload.
            if ("pdf".equals(urlFileType) || "ofd".equals(urlFileType) || FileUtils.isImage(urlFileType)) {
                fileName = MD5.md5Hex(url) + '.' + urlFileType;
            }
            return FileUtils.downLoadAndUpload(downUrl, fileName, false);
        } catch (Exception e) {
            logger.info("下载文件失败" + e.getMessage());
            return null;
        }
    }

    /**
     * Appends the token as the kdedcba parameter: the value is accessToken + "~~" + current
     * milliseconds, Base64-encoded and then URL-encoded. For example, ".../download.do?path=x"
     * already has "?", so "&kdedcba=..." is appended, while a URL without "?" gets "?kdedcba=...".
     */
    public static String encryptAcessToken(String url, String accessToken) throws UnsupportedEncodingException {
        String value = accessToken + "~~" + System.currentTimeMillis();
        Base64.Encoder encoder = Base64.getEncoder();
        String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
        String flag = "&";
        if (url != null && url.indexOf("?") == -1) {
            flag = "?";
        }

        return url + flag + "kdedcba=" + URLEncoder.encode(encodeValue, "UTF-8");
    }

    /**
     * 获取运营平台的配置信息
     */
    private JSONObject getIsmcConfig() {
        String configType = "bdm_ismc_config";
        QFilter filter = new QFilter("config_type", "=", configType);
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration",
                "config_type,config_key,config_value", new QFilter[]{filter});

        JSONObject ismcConfig = new JSONObject();
        if (collection != null && collection.length > 0) {
            //去掉key前开头
            String typeStr = configType + '_';
            for (DynamicObject obj : collection) {
                String key = obj.getString("config_key");
                String val = obj.getString("config_value");
                // The "bdm_ismc_config_" text is removed from each key, so "bdm_ismc_config_url"
                // becomes "url", matching the keys downIsmcFile reads (url, appid, appsecuret,
                // accountid, user). When keys repeat, the later row wins.
                ismcConfig.put(key.replace(typeStr, ""), val);
            }
        }
        return ismcConfig;
    }

    /**
     * Returns null without any request when baseUrl, appId, appSecuret or user is empty; accountId
     * may be empty. Otherwise it gets an app token first, then posts the login and returns
     * data.access_token.
     */
    public String login(String baseUrl, String appId, String appSecuret, String accountId, String user,
                        String userType) {
        if(StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(appId)
            || StringUtils.isEmpty(appSecuret) || StringUtils.isEmpty(user)){
            return null;
        }
        String app_token = getAppToken(baseUrl, appId, appSecuret, accountId);
        JSONObject params = new JSONObject();
        params.put("user", user);
        params.put("usertype", userType);
        params.put("apptoken", app_token);
        params.put("accountId", accountId);

        try {
            String data = HttpClientUtils.postjson(baseUrl+"/api/login.do", null, params.toJSONString());
            JSONObject json = JSONObject.parseObject(data);
            // A reply whose state is not "success" is turned into a MsgException carrying the
            // platform's errorMsg. An IOException from the post is wrapped in another
            // MsgException.
            if (!"success".equals(json.getString("state"))) {
                throw new MsgException(String.format(
                    ResManager.loadKDString("登录运营平台失败：%1$s", "FileHandleDownAndCreateImgService_0", "imc-rim-common", new Object[0]),
                    json.getString("errorMsg")));
            }
            JSONObject respData = json.getJSONObject("data");
            return respData.getString("access_token");

        } catch (IOException e) {
            throw new MsgException(e, ResManager.loadKDString("登录运营平台异常", "FileHandleDownAndCreateImgService_1", "imc-rim-common", new Object[0]));
        }
    }


    /**
     * Posts the app credentials and returns data.app_token. A blank reply or a non-"success" state
     * throws, and the catch below rewraps every exception, including those two, into a
     * MsgException whose text repeats the cause's message.
     */
    private String getAppToken(String baseUrl, String appId, String appSecuret, String accountId){
        JSONObject map = new JSONObject();
        map.put("appId", appId);
        map.put("appSecuret", appSecuret);
        map.put("accountId", accountId);

        try {
            String data = HttpClientUtils.postjson(baseUrl + "/api/getAppToken.do", null, map.toJSONString());
            if(StringUtils.isBlank(data)){
                throw new KDBizException(ResManager.loadKDString("请求税控云AppToken返回结果为空", "FileHandleDownAndCreateImgService_2", "imc-rim-common", new Object[0]));
            }
            JSONObject json = JSON.parseObject(data);
            if (!"success".equals(json.getString("state"))) {
                throw new MsgException(String.format(
                    ResManager.loadKDString("获取运营平台app_token失败：%s", "FileHandleDownAndCreateImgService_3", "imc-rim-common", new Object[0]),
                    json.getString("errorMsg")));
            }
            JSONObject respData = json.getJSONObject("data");
            return respData.getString("app_token");

        } catch (Exception e) {
            throw new MsgException(e, String.format(ResManager.loadKDString("获取运营平台app_token异常:%s", "FileHandleDownAndCreateImgService_4", "imc-rim-common", new Object[0]), e.getMessage()));
        }
    }

}
