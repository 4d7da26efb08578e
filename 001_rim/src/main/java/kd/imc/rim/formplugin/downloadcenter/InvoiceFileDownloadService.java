/*
 * Builds zip archives of invoice files (OFD, PDF, image, XML and attachments) fetched by URL, then
 * either stores them behind a URL or hands them back as in-memory streams. The scheduled path
 * starts in deal, which polls download-center task records in batches and calls downloadByTaskId
 * for each. downloadByTaskId works on one task under a per-task distributed lock: it marks detail
 * rows as handled and appends one zip part per pass until the task leaves state "1". The form
 * path, downloadFile, resolves file URLs through getInvoiceList and getDownUrl, sends large
 * selections to the download center and zips small ones at once. The other public methods build
 * single-invoice zips or streams, name entries by a configurable rule and cap content at zipSize.
 */
package kd.imc.rim.formplugin.downloadcenter;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.query.operate.DownloadInvoiceAttachOperateService;
import kd.imc.rim.formplugin.query.operate.DownloadOperateService;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Extends DownLoadService and overrides its deal entry point; doZip and upload are called here
 * unqualified as inherited members.
 */
public class InvoiceFileDownloadService extends DownLoadService  {
    private static Log LOGGER = LogFactory.getLog(InvoiceFileDownloadService.class);
    /**
     * Computed once when the class loads and appended to "downFile" to form the batch lock key in
     * deal, so every deal call through this loaded class contends for the same lock.
     */
    private static final String lockId = UUID.randomUUIDZero();
    /**
     * 50 MiB, which is 52,428,800 bytes. It is compared against the running sum of raw file bytes
     * before compression, not against the size of the finished archive.
     */
    private static final int zipSize = 50 * 1024 * 1024;
    /**
     * Written to a detail row's deal_result once its invoice has been handled. Ids whose file was
     * missing or failed to zip also get this value, because download reports them as handled.
     */
    private static final String success = "10";

    /**
     * Drains the download center. While holding the batch lock, it repeatedly fetches up to 100
     * keys of rim records in handlestate "1" with file type 2, 3 or 4. It calls downloadByTaskId
     * on each key until that call returns true. The outer loop ends only when a query returns no
     * keys, so progress depends on each task eventually leaving state "1".
     */
    @Override
    public void deal() {
        // try-with-resources releases the lock on every exit path, including an exception thrown
        // from a task.
        try (DLock lock = DLock.create("downFile" + lockId)){
            LOGGER.info("BatchDownloadHelper-start");
            // tryLock does not wait. A second concurrent run just logs that one is already running
            // and returns without doing any work.
            if (lock.tryLock()) {
                // Counts query rounds; the count only feeds the finish log.
                int i = 0;
                while (true) {
                    i++;
                    List<String> fileTypeList = new ArrayList<>(2);
                    fileTypeList.add("2");
                    fileTypeList.add("3");
                    fileTypeList.add("4");
                    QFilter filter1 = new QFilter("handlestate", QCP.equals, "1");
                    QFilter filter2 = new QFilter("file_type", QCP.in, fileTypeList);
                    QFilter filter3 = new QFilter("appid", QCP.equals, "rim");
                    // Each round re-queries from scratch. downloadByTaskId moves finished tasks to
                    // state "2" or "3", so they drop out of later rounds, while tasks skipped
                    // because of a busy lock come back if still "1".
                    List<Object> pklist = QueryServiceHelper.queryPrimaryKeys("bdm_download_center", new QFilter[] {filter1, filter2, filter3}, "id", 100);
                    if (pklist == null || pklist.isEmpty()) {
                        break;
                    }
                    for(Object pk : pklist){
                        boolean finish = downloadByTaskId(pk);
                        // Each false result means one more zip part was written but pending rows
                        // remain. The next call picks up only the rows still marked "0".
                        while(!finish){
                            finish = downloadByTaskId(pk);
                        }
                    }
                }
                LOGGER.info("BatchDownloadHelper-finish" + i);
            }else{
                LOGGER.info("BatchDownloadHelper-运行中");
            }
        }
    }
    /**
     * Runs one pass of a download-center task and returns true when the task needs no further
     * pass. It returns true when the task lock is busy, the task is no longer "1", nothing is
     * pending, no URL was produced, or every pending id was handled. It returns false only when a
     * part was produced but some pending ids were left out, as happens when download stops at
     * zipSize.
     */
    public boolean downloadByTaskId(Object pk){
        LOGGER.info("BatchDownloadHelper-"+pk);
        try (DLock lock = DLock.create("downFile" + pk)){
            if (!lock.tryLock()) {
                // Returning true makes deal move on instead of spinning on a task another worker
                // holds.
                return true;
            }
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
            String state = obj.getString("handlestate");
            // State is re-read after locking because another worker may have finished the task
            // between deal's query and this lock.
            if (!"1".equals(state)) {
                LOGGER.info("BatchDownloadHelper-"+pk+"已经处理2");
                return true;
            }
            boolean finish = false;
            DynamicObjectCollection serialNos = obj.getDynamicObjectCollection("invoice_detail");
            List<Long> pkList = new ArrayList<>(8);
            Map<Long, DynamicObject> fileMap = new HashMap<>(8);
            // Only rows with deal_result "0" are pending. Rows already set to "10" in an earlier
            // pass are skipped, which is how successive passes shrink the work.
            for (DynamicObject entry : serialNos) {
                String dealresult = entry.getString("deal_result");
                if ("0".equals(dealresult)) {
                    String serial = entry.getString("serial_no");
                    // serial_no on the detail row is parsed as a decimal and used as the
                    // rim_invoice primary key. A non-positive value is not queued for zipping but
                    // still lands in fileMap.
                    Long pkId = BigDecimalUtil.transDecimal(serial).longValue();
                    if (pkId > 0) {
                        pkList.add(pkId);
                    }
                    fileMap.put(pkId, entry);
                }
            }
            // With nothing pending, the task is closed as state "2" without producing another
            // part.
            if (pkList.isEmpty()) {
                obj.set("handlestate", "2");
                finish = true;
            }else {
                DynamicObjectCollection uploaddetail = obj.getDynamicObjectCollection("file_detail");
                // Part numbers follow the existing file_detail rows. For example, filename
                // "inv.zip" with two parts already recorded gives index 3 and billno "inv3.zip".
                int index = uploaddetail.size() + 1;
                String fileName = obj.getString("filename");
                String billno = fileName.replace(".zip", "") + index +".zip";
                LOGGER.info("BatchDownloadHelper-"+pk+ billno +"需要处理" + pkList.size());
                // down_original_types takes precedence; original_type is only the fallback when
                // the first is blank.
                String downOriginalTypes = obj.getString("down_original_types");
                if (StringUtils.isBlank(downOriginalTypes)) {
                    downOriginalTypes = obj.getString("original_type");
                }
                Map<String, Object> result = new HashMap<>(8);
                // Type "4" bundles invoices with their attachments. On an exception, result stays
                // empty, url is null, and the task ends below in state "3".
                if("4".equals(obj.getString("file_type"))) {
                    DownloadInvoiceAttachOperateService downloadInvoiceAttachOperateService = new DownloadInvoiceAttachOperateService();
                    String url = null;
                    try {
                        url = downloadInvoiceAttachOperateService.getInvoiceAndAttachList(pkList.toArray(new Long[0]), billno);
                        result.put("url", url);
                        result.put("ids",pkList);
                    } catch (Exception e) {
                        LOGGER.error("下载中心下载发票附件异常", e);
                    }
                } else if("3".equals(obj.getString("file_type"))) {
                    DownloadOperateService downloadOperateService = new DownloadOperateService();
                    String url = null;
                    try {
                        String typeData = obj.getString("qfilter_tag");
                        String[] types = typeData.split(",");
                        types = Arrays.stream(types).filter(s -> !s.isEmpty()).toArray(String[]::new);
                        url = downloadOperateService.getAllTypeInvoice(pkList.toArray(new Long[0]), billno, types);
                        result.put("url", url);
                        result.put("ids",pkList);
                    } catch (Exception e) {
                        LOGGER.error("下载中心下载发票异常", e);
                    }
                } else {
                    // Every other file type goes through this class's download, which may stop
                    // early once zipSize is passed.
                    result = download(pkList.toArray(new Long[0]), billno, downOriginalTypes);
                }
                String url = (String)result.get("url");
                // For types "3" and "4", ids is the whole pkList, so one successful pass marks
                // every row and finishes the task.
                List<Long> dealList = (List<Long>) result.get("ids");
                if (StringUtils.isNotEmpty(url)) {
                    LOGGER.info("BatchDownloadHelper-"+pk+ billno +"处理成功" + dealList.size());
                    // Returned ids come from pkList or from invoices queried by pkList, so each
                    // one has a fileMap entry.
                    for (Long id : dealList) {
                        DynamicObject entry = fileMap.get(id);
                        entry.set("deal_result", success);
                    }
                    DynamicObject upDetail = uploaddetail.addNew();
                    upDetail.set("detail_url", url);
                    upDetail.set("detail_file_name", billno);
                    // distinct is needed because download can report an id more than once, once
                    // per original type or file. For example, pkList [1,2,3] with ids [3,1,1]
                    // gives 2 distinct ids, which is not 3, so row 2 stays "0" for the next pass.
                    if(dealList.stream().distinct().count() == pkList.size()){
                        obj.set("handlestate", "2");
                        finish = true;
                    }
                }else if("4".equals(obj.getString("file_type")) || "3".equals(obj.getString("file_type"))){
                    obj.set("handlestate", "3");
                    finish = true;
                }else {
                    obj.set("handlestate", "2");
                    finish = true;
                }
            }
            // Saving on every pass persists the row marks, the new file_detail row and the state.
            // The next call reloads them, even when finish is false.
            SaveServiceHelper.save(new DynamicObject[]{obj});
            LOGGER.info("BatchDownloadHelper-"+pk+"已经处理1");
            return finish;
        }
    }
    /**
     * Zips the files of the given invoice ids and uploads the archive. Ids with no resolvable file
     * count as handled up front. Fetched, failed and empty files are also added to ids, so they
     * are not retried. The returned map has size in KiB, url (null when nothing was zipped) and
     * ids.
     */
    public Map<String, Object> download(Long[] pkList, String zipName, String originalType){
        List<Long> list = new ArrayList<>(4);
        List<Map<String, String>> fileList = getInvoiceList(pkList,originalType);
        List<Long> existsId = new ArrayList<>(4);
        fileList.stream().forEach(map1->{
            existsId.add(Long.valueOf(map1.get("id")));
        });
        // Invoices that getInvoiceList could not map to any URL are reported as handled, so the
        // caller will not queue them again.
        for(Long id:pkList){
            if(!existsId.contains(id)){
                list.add(id);
            }
        }
        int total = 0;
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        try {
            for (Map<String, String> map:fileList) {
                if (zipOut == null) {
                    out = new ByteArrayOutputStream();
                    zipOut = new ZipOutputStream(out);
                }
                String url = map.get("url");
                Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
                if (fileContent != null) {
                    // Sizes add up before the limit check, so the file that crosses the limit is
                    // still included. For example, 30 MiB plus 25 MiB gives 55 MiB, so the loop
                    // breaks after the second file with both zipped, and later ids are left for
                    // the next pass.
                    total += fileContent.getRight().length;
                    try {
                        doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));
                        list.add(Long.valueOf(map.get("id")));
                    } catch (IOException e) {
                        LOGGER.info("BatchDownloadHelper-" + url + "压缩失败", e);
                        list.add(Long.valueOf(map.get("id")));
                    }
                    if (total > zipSize) {
                        break;
                    }
                } else {
                    LOGGER.info("BatchDownloadHelper-" + url + "下载内容为空");
                    list.add(Long.valueOf(map.get("id")));
                }
            }
        }finally {
            if (zipOut != null) {
                try {
                    zipOut.flush();
                    zipOut.close();
                } catch (IOException e) {
                }
            }
        }
        Map<String, Object> downResult = new HashMap<>(8);
        String url = null;
        // zipOut exists whenever fileList was non-empty, so an archive is uploaded even if every
        // fetch returned null.
        if (zipOut != null && out != null) {
            url = upload(zipName + ".zip", out.toByteArray());
        }
        // Integer division, so 3,145,728 bytes gives 3072 and anything under 1024 bytes gives 0.
        downResult.put("size", total/1024);
        downResult.put("url", url);
        downResult.put("ids",list);
        return downResult;
    }
    /**
     * Zips every listed file with no size cap and saves it in the temporary file cache for
     * CommonUtils.getTempFileMaxTimeout. Files that cannot be fetched or zipped are left out
     * silently. It returns the cache URL, or null when the list is empty or saving fails.
     */
    public String downloadTemp(List<Map<String, String>> fileList, String zipName){
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        for (Map<String, String> map:fileList) {
            if (zipOut == null) {
                out = new ByteArrayOutputStream();
                zipOut = new ZipOutputStream(out);
            }
            Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
            if (fileContent != null && fileContent.getRight() != null) {
                try {
                    doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));
                } catch (IOException e) {
                }
            }
        }
        if (zipOut != null) {
            try {
                zipOut.flush();
                zipOut.close();
            } catch (IOException e) {
            }
        }
        // out stays null only when fileList was empty.
        if (out == null) {
            return null;
        }
        try (InputStream bytein = new ByteArrayInputStream(out.toByteArray())){
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + ".zip", bytein, CommonUtils.getTempFileMaxTimeout());
            return urls;
        }catch (IOException e){
        }
        return null;
    }

    /**
     * Form entry point for invoice downloads. It first resolves downloadable files and shows a
     * 3000 ms tip when there are none. More than 10 selected keys go to the download center as
     * type "3" for download_invoice, type "4" for download_inv_attach, or the untyped dispatch
     * otherwise, and the user is then notified. Smaller selections are zipped on the spot and
     * opened in the browser.
     */
    public static void downloadFile(final AbstractFormPlugin plugin, String type, Object[] pkList, String taxOriginalTypes, String selectType) {
        List<Map<String, String>> map = null;
        map = getInvoiceList(pkList, taxOriginalTypes);
        if (map == null || map.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件","InvoiceFileDownloadService_0",
                    "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        // The form must carry an invoicetype custom parameter; it is converted with toString or
        // parsed as a long below.
        Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
        // The threshold counts selected invoice keys, not resolved files.
        if (pkList.length > 10) {
            if ("download_invoice".equals(type)) {
                DownloadCenterHelper.dispatch(map, invoiceType.toString(), taxOriginalTypes, "3", selectType);
                DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
            } else if ("download_inv_attach".equals(type)) {
                DownloadCenterHelper.dispatch(map, invoiceType.toString(), taxOriginalTypes, "4", "");
                DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
            } else {
                DownloadCenterHelper.dispatch(map, invoiceType.toString(), taxOriginalTypes);
                DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
            }
        } else {
            // The archive name is the invoice type's display name followed by a 14-digit timestamp
            // from the pattern below.
            String name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String download = new InvoiceFileDownloadService().downloadTemp(map, name + format.format(new Date()));
            // The permission's timeout matches the cache entry's, so the URL and its grant last
            // equally long.
            PermissionUtils.addTempFilePermission(download, "rim_invoice", "23+Y3P5F6LEE", CommonUtils.getTempFileMaxTimeout());
            plugin.getView().openUrl(download);
        }
    }

    /**
     * Passing null types makes getDownUrl choose one file per invoice by its default priority.
     */
    public static List<Map<String, String>> getInvoiceList(Object[] pkList) {
        return getInvoiceList(pkList,null);
    }

    /**
     * Makes two queries. The first reads rim_invoice by id and builds one map per invoice with id,
     * serialNo and a base fileName, which is code_no or, when both code and number are empty, the
     * serial number. The second reads rim_invoice_file by those serial numbers and adds one map
     * per requested type, each with url and the extension appended. Invoices without a file record
     * or a matching URL do not appear in the result.
     */
    public static List<Map<String, String>> getInvoiceList(Object[] pkList, String taxOriginalTypes) {
        QFilter filter = new QFilter("id", QCP.in, pkList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice","id,serial_no,invoice_code,invoice_no"
                , new QFilter[] {filter});
        List<String> serialNoList = new ArrayList<>(collect.size());
        Map<String, Map<String, String>> invoiceMap = new HashMap<>(pkList.length * 1);
        List<String> repetKey = new ArrayList<>();
        for (DynamicObject invoice : collect) {
            Map<String, String> map = new HashMap<>();
            map.put("id", invoice.get("id").toString());
            map.put("serialNo", invoice.getString("serial_no"));
            String serialNo = invoice.getString("serial_no");
            String invoice_code = invoice.getString("invoice_code");
            String invocie_no = invoice.getString("invoice_no");
            // The serial number replaces the key only when both code and number are empty. When
            // just one is empty, the key still joins both parts with "_".
            String key = invoice_code + "_" + invocie_no;
            if (StringUtils.isEmpty(invoice_code) && StringUtils.isEmpty(invocie_no)) {
                key = serialNo;
            }
            int i = 0;
            // Only the base key is stored in repetKey, so duplicates number upward. For example,
            // three invoices keyed "A_1" become "A_1", "A_1(1)" and "A_1(2)".
            if (repetKey.contains(key)) {
                for (String str: repetKey) {
                    if (key.equals(str)) {
                        i++;
                    }
                }
            }
            repetKey.add(key);
            if (i > 0) {
                key = key + "(" + i + ")";
            }
            map.put("fileName", key);
            // Keyed by serial number, so two invoices sharing one serial number leave only the
            // later map.
            invoiceMap.put(serialNo, map);
            serialNoList.add(invoice.getString("serial_no"));
        }
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNoList);
        DynamicObjectCollection fileCollect = QueryServiceHelper.query("rim_invoice_file",
                "pdf_url,ofd_url,image_url,snapshot_url,xml_url,serial_no,tax_pdf_url,tax_ofd_url,tax_xml_url"
                , new QFilter[] {serialFilter});

        List<Map<String, String>> fileList = new ArrayList<>(pkList.length);
        List<String> urlSet = new ArrayList<>(8);
        for (DynamicObject invoice : fileCollect) {
            String serialNo = invoice.getString("serial_no");
            Map<String, String> map = invoiceMap.get(serialNo);
            if (StringUtils.isBlank(taxOriginalTypes)) {
                // With no types, one entry per invoice is chosen by default priority.
                getFileUrl(fileList, urlSet, invoice, map, taxOriginalTypes);
            }else{
                // Each requested type gets its own copy of the map, so extensions do not pile up.
                // For example, types for PDF and OFD on "A_1" give "A_1.pdf" and "A_1.ofd" as
                // separate entries.
                List<String> list = CommonUtils.getMultiValues(taxOriginalTypes);
                for (String type:list) {
                    Map<String, String> map2 = new HashMap<>(map);
                    getFileUrl(fileList, urlSet, invoice, map2, type);
                }
            }
        }
        return fileList;
    }

    /**
     * Adds map to fileList only when getDownUrl finds a URL. The extension is appended to the
     * existing fileName, so callers must pass a fresh map per type.
     */
    private static void getFileUrl(List<Map<String, String>> fileList, List<String> urlList,
                         DynamicObject invoice, Map<String, String> map, String type) {
        if (fileList == null || urlList == null || invoice == null) {
            return;
        }
        //优先取OFD，其次PDF，再其次再图片url
        Pair<String, String> urlFile = getDownUrl(invoice, type);
        if (urlFile != null) {
            String url = urlFile.getLeft();
            map.put("fileName", map.get("fileName") + '.' + urlFile.getRight());
            map.put("url", url);
            fileList.add(map);
        }
    }

    /**
     * Returns the URL and its extension for one invoice file record, or null when the requested
     * type has no URL.
     */
    private static Pair<String, String> getDownUrl(DynamicObject fileObject, String taxOriginalType) {
        String ofdUrl = fileObject.getString("ofd_url");
        String pdf_url = fileObject.getString("pdf_url");
        String image_url = fileObject.getString("image_url");
        String snapshot_url = fileObject.getString("snapshot_url");
        String xml_url = fileObject.getString("xml_url");
        String taxXmlUrl = fileObject.getString("tax_xml_url");
        String taxOfdUrl = fileObject.getString("tax_ofd_url");
        String taxPdfUrl = fileObject.getString("tax_pdf_url");
        //文件类型为空时按OFD、PDF、图片、快照、XML的顺序检验
        if (StringUtils.isEmpty(taxOriginalType)) {
            if (StringUtils.isNotEmpty(ofdUrl)) {
                return Pair.of(ofdUrl, "ofd");
            } else if (StringUtils.isNotEmpty(pdf_url)) {
                return Pair.of(pdf_url, "pdf");
            } else if (StringUtils.isNotEmpty(image_url)) {
                return Pair.of(image_url, "jpg");
            } else if (StringUtils.isNotEmpty(snapshot_url)) {
                return Pair.of(snapshot_url, "jpg");
            } else if (StringUtils.isNotEmpty(xml_url)) {
                return Pair.of(xml_url, "xml");
            } else {
                return null;
            }
        } else {
            // Typed requests read only the tax_ columns for OFD ("4"), PDF ("1") and XML ("9"),
            // without falling back to the plain columns. Type "1" with only pdf_url set gives
            // null, and any code not listed here also gives null.
            if ("4".equals(taxOriginalType)) {
                return Optional.ofNullable(taxOfdUrl)
                        .filter(StringUtils::isNotEmpty)
                        .map(s -> Pair.of(s, "ofd"))
                        .orElse(null);
            } else if ("1".equals(taxOriginalType)) {
                return Optional.ofNullable(taxPdfUrl)
                        .filter(StringUtils::isNotEmpty)
                        .map(s -> Pair.of(s, "pdf"))
                        .orElse(null);
            } else if ("2".equals(taxOriginalType)) {
                //下载图片文件时满足其一即可，优选取image_url中的文件
                if (StringUtils.isNotEmpty(image_url)) {
                    return Pair.of(image_url, "jpg");
                } else if (StringUtils.isNotEmpty(snapshot_url)) {
                    return Pair.of(snapshot_url, "jpg");
                } else {
                    return null;
                }
            } else if ("9".equals(taxOriginalType)) {
                return Optional.ofNullable(taxXmlUrl)
                        .filter(StringUtils::isNotEmpty)
                        .map(s -> Pair.of(s, "xml"))
                        .orElse(null);
            }
        }
        return null;
    }

    /**
     * Replaces everything after the last dot with the extension reported for the fetched content.
     * For example, "A_1.ofd" with "pdf" gives "A_1.pdf", while a name without a dot or an empty
     * type is returned unchanged.
     */
    private static String getFileName(String defaultFile, String fileType) {
        if (StringUtils.isEmpty(fileType) || StringUtils.isEmpty(defaultFile)) {
            return defaultFile;
        }
        int index = defaultFile.lastIndexOf('.');
        if (index < 0) {
            return defaultFile;
        }
        return defaultFile.substring(0, index + 1) + fileType;
    }


    /**
     * 下载发票
     * @param serialNo 流水号
     * @return
     */
    public String downloadInvoiceFile(String serialNo) {
        // Gathers every non-null URL column of the invoice's file record as a key with an empty
        // name, so downloadFilesZip names each entry with a random UUID. Equal URLs collapse to
        // one entry. The archive name comes from the configured rule, then from code_no, and
        // finally from a random UUID inside downloadFilesToZip.
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        QFilter filter = new QFilter("serial_no", QCP.equals, serialNo);
        DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file",
                "pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url",
                new QFilter[]{filter});
        if (fileObj != null) {
            Map<String, String> urlInfos = Maps.newHashMap();
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
            for (Map.Entry<String, Object> entry : fileMap.entrySet()) {
                if (entry.getValue() != null) {
                    urlInfos.put(entry.getValue() + "", "");
                }
            }
            String fileName = getDownloadInvoiceFiLeNameByConfig(serialNo);
            if (StringUtils.isEmpty(fileName)) {
                DynamicObject object = QueryServiceHelper.queryOne("rim_invoice",
                        "invoice_code, invoice_no",
                        new QFilter[]{new QFilter("serial_no", QCP.equals, serialNo)});
                if (object != null) {
                    String invoiceCode = object.getString("invoice_code");
                    String invoiceNo = object.getString("invoice_no");
                    // An empty code yields just the invoice number.
                    fileName = StringUtils.isEmpty(invoiceCode) ? invoiceNo : invoiceCode + "_" + invoiceNo;
                }
            }
            return this.downloadFilesToZip(urlInfos, fileName);
        }

        return null;
    }

    /**
     * 获取单个发票文件流
     * @param serialNo 流水号
     * @return
     */
    public InputStream downloadInvoiceOneFilesUrl(String serialNo) {
        // Returns the single original file as a stream. original_type picks the column: "4" for
        // OFD, "1" for PDF, "2" for image and "9" for XML. tax_pdf_url is the fallback when that
        // column is empty or the type is unknown. Any exception, including a fetch that returns
        // nothing, is logged and gives null.
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        QFilter filter = new QFilter("serial_no", QCP.equals, serialNo);
        DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file",
                "pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url,original_type",
                new QFilter[]{filter});
        if (fileObj == null) {
            return null;
        }
        Map<String, Object> map = DynamicObjectUtil.dynamicObject2Map(fileObj);
        if (map == null || map.size() == 0) {
            return null;
        }
        try {
            String originType = (String) CommonUtils.getJsonValue(map, String.class, "original_type");
            String originUrl = "";
            if (StringUtils.isNotEmpty(originType)) {
                if ("4".equals(originType)) {
                    originUrl = (String) CommonUtils.getJsonValue(map, String.class, "ofd_url");
                }
                if ("1".equals(originType)) {
                    originUrl = (String) CommonUtils.getJsonValue(map, String.class, "pdf_url");
                }
                if ("2".equals(originType)) {
                    originUrl = (String) CommonUtils.getJsonValue(map, String.class, "image_url");
                }
                if ("9".equals(originType)) {
                    originUrl = (String) CommonUtils.getJsonValue(map, String.class, "xml_url");
                }
            }
            if (StringUtils.isEmpty(originUrl)) {
                originUrl = (String) CommonUtils.getJsonValue(map, String.class, "tax_pdf_url");
            }
            if (StringUtils.isEmpty(originUrl)) {
                return null;
            }
            Pair<String, byte[]> fileContent = FileUtils.getFileContent(originUrl);
            byte[] bytes = fileContent.getRight();
            return new ByteArrayInputStream(bytes);
        }catch (Exception e) {
            LOGGER.info("发票导出失败：{}", serialNo);
            return null;
        }
    }

    /**
     * 根据含临时url的map去获取ins
     *
     * @param downloadInfos 临时文件地址和名称，name-不带后缀
     * @return
     */
    public Pair<Boolean, InputStream> downloadFilesZip(Map<String, String> downloadInfos) {
        // Keys are URLs and values are entry base names. The left side of the result is true when
        // packing stopped after crossing zipSize. Empty keys are skipped, and the method returns
        // null for empty input, when every key is empty, or as soon as any fetch returns null,
        // which abandons the whole archive.
        if (downloadInfos == null || downloadInfos.isEmpty()) {
            return null;
        }

        int total = 0;
        boolean isFullMax = false;
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        try {
            for (Map.Entry<String, String> downloadInfo : downloadInfos.entrySet()) {
                if (StringUtils.isEmpty(downloadInfo.getKey())) {
                    continue;
                }
                if (zipOut == null) {
                    out = new ByteArrayOutputStream();
                    zipOut = new ZipOutputStream(out);
                }
                Pair<String, byte[]> fileContent = FileUtils.getFileContent(downloadInfo.getKey());
                if (fileContent == null) {
                    LOGGER.info("downloadFilesToZip-" + downloadInfo + "下载内容为空");
                    // Returning here still runs the finally block, which closes the partly built
                    // zip.
                    return null;
                }
                total += fileContent.getRight().length;
                try {
                    String fileName = downloadInfo.getValue();
                    if (StringUtils.isEmpty(fileName)) {
                        // An entry without a name gets a random UUID, followed by the extension
                        // reported for the fetched content.
                        fileName = UUID.randomUUID();
                    }
                    doZip(fileContent.getRight(), zipOut, "", fileName + "." + fileContent.getLeft());
                } catch (IOException e) {
                    LOGGER.info("downloadFilesToZip-IOException:{},{}", downloadInfo, e);
                }
                // The file that crosses the limit is already zipped, and later entries are
                // dropped; the caller learns this through the true flag.
                if (total > zipSize) {
                    isFullMax = true;
                    break;
                }
            }
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.flush();
                    zipOut.close();
                } catch (IOException e) {
                }
            }
        }
        if (out != null) {
            return Pair.of(isFullMax, new ByteArrayInputStream(out.toByteArray()));
        }
        return null;
    }

    /**
     * 根据临时url的map去获取zip文件
     *
     * @param urlInfos 临时文件地址和名称，name-不带后缀
     * @param zipName  文件名，可不带.zip
     * @return zip文件临时地址
     */
    public String downloadFilesToZip(Map<String, String> urlInfos, String zipName) {
        String url = null;
        if (StringUtils.isEmpty(zipName)) {
            zipName = UUID.randomUUID();
        }
        Pair<Boolean, InputStream> zipStream = this.downloadFilesZip(urlInfos);
        if (zipStream == null) {
            return null;
        }
        if (zipStream.getLeft()) {
            return "fullMax";
        }
        try (InputStream in = zipStream.getRight()){
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + ".zip", in, 5000);
        }catch(Exception e){
            LOGGER.info("downloadFilesToZip-download exception:{}", e);
        }
        return url;
    }

    /**
     * Copies the input stream into a new entry in 8 KiB chunks. It leaves the input stream open
     * and does nothing when any argument is null or the name is empty.
     */
    public void addZipEntry(ZipOutputStream zos, String entryName, InputStream zipInputStream) throws IOException {
        if (zos == null || StringUtils.isEmpty(entryName) || zipInputStream == null) {
            return;
        }
        // ZipEntry是压缩包里的每⼀个元素(⽂件/⽬录), ⽣成ZipEntry实例时要传⼊元素的名字(这个名字可以带
        //上⾸层⽬录)
        ZipEntry entry = new ZipEntry(entryName);
        // 1. 告诉ZipOutputStream⼤佬开启⼀条压缩通道，后续写⼊的流将被压缩为entry元素
        zos.putNextEntry(entry);

        // 2. 将文件流输出到zipOutputStream中
        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
            zos.write(buffer, 0, bytesRead);
        }
        // 3. 告诉ZipOutputStream大佬做完了，关闭本次压缩通道
        zos.closeEntry();
    }


    /**
     * 根据文件对象map来下载发票
     * @param serialNo 流水号
     * @param fileObj 文件对象
     * @return
     */
    public InputStream downloadInvoiceFileInputStream(String serialNo,String invoiceNameRule, DynamicObjectCollection attachs,  DynamicObject fileObj) {
        // Puts non-null attachments under keys "attach0", "attach1" and so on, plus the invoice
        // file record under "invoice", then zips them together. It returns null when fileObj is
        // null, even if there are attachments.
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        //具体发票文件
        Map<String, Map<String, Object>> map = new HashMap<>();
        if(attachs!=null) {
            // i advances only for non-null attachments, so the keys stay consecutive.
            int i=0;
            for(DynamicObject attach: attachs) {
                if(attach!=null) {
                    Map<String, Object> attachmap = new HashMap<>();
                    attachmap.put("attach_url", attach.getString("attach_url"));
                    attachmap.put("original_name", attach.getString("original_name"));
                    attachmap.put("file_extension", attach.getString("file_extension"));
                    attachmap.put("attach_type", attach.getString("attach_type"));
                    map.put("attach"+i, attachmap);
                    i++;
                }
            }
        }

        if (fileObj != null) {
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
            map.put("invoice", fileMap);
            return this.downloadFilesZip(serialNo, map,invoiceNameRule);
        }
        return null;
    }

    /**
     * 根据文件对象map来下载发票
     * @param serialNo 流水号
     * @param map 信息
     * 同一方法兼容导出发票和发票附件
     * @return
     */
    public InputStream downloadFilesZip(String serialNo, Map<String, Map<String, Object>> map,String invoiceNameRule) {
        // Keys containing "attach" are treated as attachments and every other key as an invoice
        // file record. Iteration follows HashMap order, not the order the entries were added. When
        // the running raw size passes zipSize, a MsgException naming the serial number is thrown
        // after the finally block closes the zip, and no stream is returned.
        if (map == null || map.size() == 0) {
            return null;
        }

        int total = 0;
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        Map<String, Integer> fileNameIndexMap = new HashMap<>(map.size());
        try {
            for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
                String key = entry.getKey();
                Map<String, Object> value = entry.getValue();
                if(key.contains("attach")) {
                    String attchurl = (String)value.get("attach_url");
                    if (StringUtils.isEmpty(attchurl)) {
                        continue;
                    }
                    String attachname = (String)value.get("original_name");
                    if (StringUtils.isNotEmpty(attachname)) {
                        //重命名
                        String originalName = attachname;
                        // Repeated original names are renumbered. The first "a.pdf" stays "a", the
                        // second becomes "a_2" through retryName, and the extension comes from the
                        // fetched content. A repeated name without a dot comes back empty from
                        // retryName, so the entry name is just the dot and extension.
                        Integer index = fileNameIndexMap.get(originalName);
                        if (index == null) {
                            index = 1;
                        } else {
                            index++;
                            attachname = retryName(attachname, index);
                        }
                        fileNameIndexMap.put(originalName, index);
                        //去掉附件名称的后缀
                        attachname = FilenameUtils.removeExtension(attachname);
                    } else {
                        //默认使用流水号
                        attachname = serialNo;
                    }
                    if (zipOut == null) {
                        out = new ByteArrayOutputStream();
                        zipOut = new ZipOutputStream(out);
                    }
                    Pair<String, byte[]> fileContent = FileUtils.getFileContent(attchurl);
                    if (fileContent != null) {
                        LOGGER.info("文件类型{},{}",fileContent.getLeft(), attchurl);
                        total += fileContent.getRight().length;
                        try {
                            doZip(fileContent.getRight(), zipOut, "", attachname + "." + fileContent.getLeft());
                        } catch (IOException e) {
                            LOGGER.info("downloadFilesToZip-IOException:{},{}", attchurl, e);
                        }
                        if (total > zipSize) {
                            String errmessage = String.format(ResManager.loadKDString("流水号%1$s发票文件及附件大小超过50m。", "DownloadInvoiceAttachOperateService_1",
                                    "imc-rim-formplugin", new Object[0]), serialNo);
                            throw new MsgException(errmessage);
                        }
                    } else {
                        LOGGER.info("downloadFilesToZip-" + attchurl + "下载内容为空");
                        continue;
                    }
                }else {
                    Map<String, Object> invoice = map.get(key);
                    // Each URL is looked up under the listed keys, the plain column together with
                    // its tax_ counterpart; the image has no tax_ key.
                    String pdfurl = (String) CommonUtils.getJsonValue(invoice, String.class, "pdf_url", "tax_pdf_url");
                    String orfurl = (String) CommonUtils.getJsonValue(invoice, String.class, "ofd_url", "tax_ofd_url");
                    String imageurl = (String) CommonUtils.getJsonValue(invoice, String.class, "image_url");
                    String xmleurl = (String) CommonUtils.getJsonValue(invoice, String.class, "xml_url", "tax_xml_url");
                    if (zipOut == null) {
                        out = new ByteArrayOutputStream();
                        zipOut = new ZipOutputStream(out);
                    }
                    // All four files share the base name invoiceNameRule and differ only by the
                    // extension of the fetched content. If two fetches report the same extension,
                    // ZipOutputStream rejects the duplicate entry name with a ZipException, which
                    // getInvoiceUrl catches and logs.
                    total += getInvoiceUrl(pdfurl, invoiceNameRule, "pdf", zipOut);
                    total += getInvoiceUrl(orfurl, invoiceNameRule, "ofd", zipOut);
                    total += getInvoiceUrl(imageurl, invoiceNameRule, "jpg", zipOut);
                    total += getInvoiceUrl(xmleurl, invoiceNameRule, "xml", zipOut);
                    if (total > zipSize) {
                        String errmessage = String.format(ResManager.loadKDString("流水号%1$s发票文件及附件大小超过50m。", "DownloadInvoiceAttachOperateService_1",
                                "imc-rim-formplugin", new Object[0]), serialNo);
                        throw new MsgException(errmessage);
                    }
                }
            }
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.flush();
                    zipOut.close();
                } catch (IOException e) {
                }
            }
        }
        if (out != null) {
            return new ByteArrayInputStream(out.toByteArray());
        }
        return null;
    }

    /**
     * Zips one file under invoiceNameRule plus the extension reported by the fetch, and returns
     * its raw byte length for the caller's size total. It returns 0 for an empty URL or a fetch
     * with no content; a file that fails to zip still counts toward the total.
     */
    private int getInvoiceUrl(String pdfurl,String invoiceNameRule, String fileType, ZipOutputStream zipOut) {
        if (StringUtils.isEmpty(pdfurl)) {
            return 0;
        }
        Pair<String, byte[]> fileContent = FileUtils.getFileContent(pdfurl);
        if (fileContent != null) {
            LOGGER.info("文件类型{},{}",fileContent.getLeft(), pdfurl);
            int length = fileContent.getRight().length;
            try {
                doZip(fileContent.getRight(), zipOut, "", invoiceNameRule + "."+ fileContent.getLeft());
            } catch (IOException e) {
                LOGGER.info("downloadFilesToZip-IOException:{},{}", pdfurl, e);
            }
            return length;
        } else {
            LOGGER.info("downloadFilesToZip-" + pdfurl + "下载内容为空");
        }
        return 0;
    }
    
    /**
     * Builds a file name from organisation parameters. The rule is a comma-separated list of
     * rim_invoice fields and the separator defaults to "_". Non-empty values are joined, with
     * dates through DateUtils.format and decimals through "#.00", so 12.5 gives "12.50" and 0.5
     * gives ".50". The serial number is used when no value is found, and "" is returned when no
     * invoice matches.
     */
    public String getDownloadInvoiceFiLeNameByConfig( String serialNo) {
        
    //查询详细配置参数，发票命名规则、发票命名连接符
      String nowinvoicenamerule = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "nowinvoicenamerule");        
      //分隔符
      String invoicenameseparator = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "invoicenameseparator");
      if(StringUtils.isEmpty(invoicenameseparator)) {
          invoicenameseparator = "_";
      }
      // An unset rule (null) falls back to number then code, while a rule set to "" selects the
      // original-filename branch below.
      if(nowinvoicenamerule == null) {
          nowinvoicenamerule = "invoice_no,invoice_code";
      }

      //如果为空取原始文件名
      if("".equals(nowinvoicenamerule)) {
          String fileName = "";
          QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
          DynamicObject obtainFileName = QueryServiceHelper.queryOne("rim_invoice_file",
                  "original_filename", new QFilter[] { serialFilter });
          if(obtainFileName!=null && StringUtils.isNotEmpty(obtainFileName.getString("original_filename"))) {
              fileName = FilenameUtils.removeExtension(obtainFileName.getString("original_filename"));
          }
          return fileName;
      }

      QFilter filter = new QFilter("serial_no", QCP.equals, serialNo);
      // The rule is used verbatim as the select list, so every item must be a real rim_invoice
      // field.
      DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice",
              nowinvoicenamerule,
              new QFilter[] { filter });
      if (invoice == null) {
          // An empty result sends downloadInvoiceFile to its code_no fallback.
          return "";
      }
      String[] items = nowinvoicenamerule.split(",");
      List<String> itemList=new ArrayList<>(Arrays.asList(items)) ;
      //如果字段都为空取流水号
      boolean isAllEmpty = true; 
      // Stops at the first non-empty field. Only when every field is empty is the join skipped and
      // the serial number used.
      for (String field : itemList) {
          if(!StringUtils.isEmpty(invoice.getString(field)))  {
              isAllEmpty = false;
              break;
          }
       }

      StringBuilder fileNameSb = new StringBuilder();
      if(!isAllEmpty) {
          for (int i = 0; i < itemList.size(); i++) {
              Object val = invoice.get(itemList.get(i));
              String fieldvalue = "";
              if (val instanceof Date) {
                  fieldvalue = DateUtils.format((Date) val);
              } else if (val instanceof BigDecimal) {
                  DecimalFormat decimalFormat = new DecimalFormat("#.00");
                  fieldvalue = decimalFormat.format(val);
              } else if (val != null) {
                  fieldvalue = val.toString();
              }
              if (StringUtils.isNotEmpty(fieldvalue)) {
                  if (fileNameSb.length() > 0) {
                      fileNameSb.append(invoicenameseparator);
                  }
                  fileNameSb.append(fieldvalue);
              }
          }
      }
      if (fileNameSb.length() < 1) {
          fileNameSb.append(serialNo);
      }
      return fileNameSb.toString();
      
  }
    /**
     * Inserts "_" and the index before the last extension, so "a.pdf" with 2 gives "a_2.pdf". A
     * name with no dot, or whose only dot comes first, gives "".
     */
    private String retryName(String attachname, Integer index) {
        int lastIndex = attachname.lastIndexOf(".");
        if (lastIndex > 0) {
            String extension = attachname.substring(lastIndex+1);
            return attachname.substring(0, lastIndex) + "_" + index + "." + extension;
        }
        return "";
    }
    /**
     * 下载放入zip或只有单一文件情况
     * @param serialNo
     * @param invoiceNameRule
     * @param fileObj
     * @param noZipFlag
     * @return
     */
    public InputStream downloadAllTypeInvoiceInputStream(String serialNo, String invoiceNameRule, DynamicObject fileObj,boolean noZipFlag) {
        // noZipFlag chooses between one raw file and a zip of every available format. Both
        // variants get the file record wrapped under the "invoice" key, and null is returned when
        // the serial number is empty or fileObj is null.
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        Map<String, Map<String, Object>> map = new HashMap<>();
        if (fileObj != null) {
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
            map.put("invoice", fileMap);
            if(noZipFlag) {
                //单一文件
                return this.downloadOneFilesUrl(serialNo, map);
            }else {
                return this.downloadFilesZipUrl(serialNo, map,invoiceNameRule);
            }
            
        }
        return null;
    }
    /**
     * 
     * 下载发票含zip的
     * @param serialNo
     * @param map
     * @param invoiceNameRule
     * @return
     */
    public InputStream downloadFilesZipUrl(String serialNo, Map<String, Map<String, Object>> map,String invoiceNameRule) {
        // Invoice-only version of downloadFilesZip: it zips the PDF, OFD, image and XML of the
        // "invoice" entry under one base name and throws MsgException once the raw total exceeds
        // zipSize.
        if (map == null || map.size() == 0) {
            return null;
        }

        int total = 0;
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        try {
            
                Map<String, Object> invoice = map.get("invoice");
                String pdfurl = (String) CommonUtils.getJsonValue(invoice, String.class, "pdf_url", "tax_pdf_url");
                String orfurl = (String) CommonUtils.getJsonValue(invoice, String.class, "ofd_url", "tax_ofd_url");
                String imageurl = (String) CommonUtils.getJsonValue(invoice, String.class, "image_url");
                String xmleurl = (String) CommonUtils.getJsonValue(invoice, String.class, "xml_url", "tax_xml_url");
                if (zipOut == null) {
                    out = new ByteArrayOutputStream();
                    zipOut = new ZipOutputStream(out);
                }
                total += getInvoiceUrl(pdfurl, invoiceNameRule, "pdf", zipOut);
                total += getInvoiceUrl(orfurl, invoiceNameRule, "ofd", zipOut);
                total += getInvoiceUrl(imageurl, invoiceNameRule, "jpg", zipOut);
                total += getInvoiceUrl(xmleurl, invoiceNameRule, "xml", zipOut);
                if (total > zipSize) {
                    String errmessage = String.format(ResManager.loadKDString("流水号%1$s发票文件大小超过50m。", "DownloadInvoiceAttachOperateService_3",
                            "imc-rim-formplugin", new Object[0]), serialNo);
                    throw new MsgException(errmessage);
                }
            
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.flush();
                    zipOut.close();
                } catch (IOException e) {
                }
            }
        }
        if (out != null) {
            return new ByteArrayInputStream(out.toByteArray());
        }
        return null;
    }
    /**
     * 
     * 下载单个发票文件不含zip的
     * @param serialNo
     * @param map
     * @return
     */
    public InputStream downloadOneFilesUrl(String serialNo, Map<String, Map<String, Object>> map) {
        // Returns the first non-empty URL in the order PDF, OFD, image, XML as a raw stream
        // without zipping. The over-limit MsgException is thrown inside the try and caught below
        // like any other exception. Callers therefore get null, not the message, for files over
        // zipSize, as they do for a failed fetch.
        if (map == null || map.size() == 0) {
            return null;
        }

        int total=0;
        try {        
                Map<String, Object> invoice = map.get("invoice");
                String pdfurl = (String) CommonUtils.getJsonValue(invoice, String.class, "pdf_url", "tax_pdf_url");
                String orfurl = (String) CommonUtils.getJsonValue(invoice, String.class, "ofd_url", "tax_ofd_url");
                String imageurl = (String) CommonUtils.getJsonValue(invoice, String.class, "image_url");
                String xmleurl = (String) CommonUtils.getJsonValue(invoice, String.class, "xml_url", "tax_xml_url");
                Optional<String> firstNonEmpty = Arrays.asList(pdfurl, orfurl, imageurl, xmleurl).stream()
                .filter(s -> s != null && !s.isEmpty())  
                .findFirst();
                if (!firstNonEmpty.isPresent()) {
                    return null;
                  }
                String trueUrl = firstNonEmpty.get();
                
               Pair<String, byte[]> fileContent = FileUtils.getFileContent(trueUrl);
               byte[] bytes =fileContent.getRight() ;
               // The limit check applies to this one file's raw length, because nothing else is
               // added to total here.
               total=bytes.length ;
               if (total > zipSize) {
                   String errmessage = String.format(ResManager.loadKDString("流水号%1$s发票文件大小超过50m。", "DownloadInvoiceAttachOperateService_3",
                           "imc-rim-formplugin", new Object[0]), serialNo);
                   throw new MsgException(errmessage);
               }

            return new ByteArrayInputStream(bytes);
        } catch (Exception e) {
        LOGGER.info("发票导出失败：{}", serialNo);
        }
        return null;
    }

}
