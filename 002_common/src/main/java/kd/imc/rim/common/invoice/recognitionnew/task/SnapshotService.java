/*
 * Turns OFD and PDF invoice files into a JPG snapshot and, for OFD, a converted PDF. Each file is
 * tracked by its hash in rim_invoice_snapshot with a waiting, success or fail status and an
 * attempt count. Files are either converted inline by the six-argument createSnapshot or queued as
 * waiting records. The background job in start() drains queued records in batches, converting each
 * under its own distributed lock via createSnapshot(pk). After a successful conversion, the
 * matching rim_invoice_file row, found by tenant and serial number, receives the new URLs and a
 * change-history entry. getResultAndUpdateSerial links a hash to a serial number both on the
 * record and in a short-lived cache.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.aws.ofd.util.ofd.OfdUtil;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.invoice.file.FileConvertService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.compress.utils.Lists;

public class SnapshotService {

    private static final Log logger = LogFactory.getLog(SnapshotService.class);

    public static final String tabId = "rim_invoice_snapshot";

    // 缓存时常
    private static final int cacheHour = 24 * 3;

    // 状态
    // 等待中
    public static final String STATUS_WAITING = "0";
    // 成功
    public static final String STATUS_SUCCESS = "1";
    // 失败
    public static final String STATUS_FAIL = "2";


    // 文件类型
    // ofd
    private static final String OFD = "ofd";

    // pdf
    private static final String PDF = "pdf";

    // 最多尝试生成次数
    private static final int maxtime = 5;

    /**
     * Column list passed to the lookups by file hash in the public updateInvoiceFile, the
     * six-argument createSnapshot and getResultAndUpdateSerial.
     */
    private static final String fields = "id,file_hash,status,serial_no,update_time,traceid,file_type,file_url,snapshot_url,pdf_url," + "deal_times";


    /**
     * Generated once when the class loads; it forms part of the batch job's lock key and tags its
     * log lines, so the lock only excludes runs that share this same value.
     */
    private static final String id = UUID.randomUUIDZero();

    /**
     * Logs the caller-supplied origin label, then schedules the batch job.
     */
    public void start(String from) {
        logger.info("快照生成任务开始:{}", from);
        start();
    }

    public void start() {

        // Runs the job once on a pool thread that carries the caller's request context; start()
        // returns at once without waiting for it.
        ThreadPools.executeOnceIncludeRequestContext("SnapshotServiceThread", new Runnable() {

            public void run() {
                try (DLock lock = DLock.create("SnapshotThread" + id, "SnapshotThread")) {
                    // If another run holds the lock, this run only logs and ends, and the waiting
                    // records stay for the holder to process.
                    if (lock.tryLock()) {
                        logger.info("快照生成任务开始{}", id);
                        String repushFlag = RimConfigUtils.getConfig("renotify_image");
                        int i = 0;
                        // At most 10 passes of up to 100 waiting records each, lowest id first. A
                        // record that fails but has attempts left stays waiting and is picked
                        // again in the next pass. For example, 100 records that keep failing are
                        // tried in passes one to five and marked failed at the fifth, and the
                        // sixth pass finds nothing and breaks.
                        while (i < 10) {
                            i++;
                            List<String> serialNos = Lists.newArrayList();
                            QFilter statusFilter = new QFilter("status", "in", STATUS_WAITING);
                            DynamicObjectCollection collect = QueryServiceHelper.query(SnapshotService.tabId, "id,serial_no",
                                    new QFilter[] {statusFilter}, "id", 100);
                            if (collect.isEmpty()) {
                                logger.info("快照生成任务没有需要处理的记录{}", id);
                                break;
                            }
                            for (DynamicObject obj : collect) {
                                // False when the record is locked elsewhere, no longer waiting, or
                                // produced no snapshot; only true results contribute a serial
                                // number for re-notification.
                                boolean isSuccess = createSnapshot(obj.get("id"));
                                if (isSuccess) {
                                    serialNos.add(obj.getString("serial_no"));
                                }
                            }
                            // Re-notification runs only when the renotify_image config, read once
                            // per run, equals "1".
                            boolean checkFlag = "1".equals(repushFlag);
                            if (checkFlag) {
                                // 重新生成图片、通知预制单
                                List<Object> billIds = ExpenseService.getBillIds(serialNos);
                                if (!billIds.isEmpty()) {
                                    DynamicObject[] notityInfos =
                                            BusinessDataServiceHelper.load("rim_image_notify_log", "json", new QFilter[]

                                                    {new QFilter("expense_id", "in", billIds)});
                                    List<String> params =
                                            Arrays.stream(notityInfos).map(v -> v.getString("json")).distinct().collect(Collectors.toList());
                                    InvoiceImageNotifyService.imageNotify(params);
                                    logger.info("快照生成任务重新通知影像..数量：{}", notityInfos.length);
                                }
                            }
                        }
                        logger.info("快照生成任务结束{}", id);
                    } else {
                        logger.info("快照生成任务获取锁失败{}", id);
                    }
                }
            }
        });
    }

    // 生成快照
    public void createSnapshot(List<Object> pks) {
        // Each key is processed in turn under its own lock; results are ignored, so a locked or
        // non-waiting record is skipped silently.
        for (Object pk : pks) {
            createSnapshot(pk);
        }
    }

    /**
     * Makes one attempt for a single snapshot record and returns whether it produced a snapshot
     * URL; it also returns false when the record lock is taken or the record is no longer waiting.
     */
    public boolean createSnapshot(Object pk) {
        // The per-record lock keeps this method and the batch job from converting the same record
        // at the same time.
        try (DLock lock = DLock.create("createSnapshot" + pk, "createSnapshot")) {
            if (lock.tryLock()) {
                boolean success = false;
                DynamicObject obj = BusinessDataServiceHelper
                        .loadSingle(pk, EntityMetadataCache.getDataEntityType(tabId));
                // Only waiting records are attempted, so success and fail records are left
                // untouched.
                if (STATUS_WAITING.equals(obj.getString("status"))) {
                    long start = System.currentTimeMillis();
                    obj.set("update_time", new Date());
                    // The attempt is counted before converting, so it counts even if fetching or
                    // conversion throws.
                    int dealTimes = obj.getInt("deal_times") + 1;
                    obj.set("deal_times", dealTimes);
                    String fileUrl = obj.getString("file_url");
                    String traceId = RequestContext.get().getTraceId();
                    obj.set("traceid", traceId);
                    try {
                        byte[] fileContent = FileUtils.getAttachmentByte(fileUrl);
                        // Existing pdf_url and snapshot_url are passed as target paths, so a retry
                        // writes to the same locations. A conversion that fails inside the helper
                        // returns an empty result, and the two sets below then store null in both
                        // fields.
                        JSONObject result = createSnapshot(fileContent, obj.getString("file_type"),
                                obj.getString("pdf_url"), obj.getString("snapshot_url"));
                        obj.set("snapshot_url", result.getString("snapshotUrl"));
                        obj.set("pdf_url", result.getString("pdfUrl"));
                        // Success means only that an image URL came back; the PDF URL is not
                        // checked.
                        success = !StringUtils.isEmpty(result.getString("snapshotUrl"));
                    } catch (Exception e) {
                    }
                    if (success) {
                        obj.set("status", STATUS_SUCCESS);
                    } else if (dealTimes >= maxtime) {
                        obj.set("status", STATUS_FAIL);
                    }
                    // Saved before the invoice file update, so the record's new status and URLs
                    // persist even if that update throws.
                    SaveServiceHelper.update(obj);
                    logger.info("快照生成结束{},耗时{}", obj.getString("file_name"), System.currentTimeMillis() - start);
                    if (success) {
                        // Copies the new URLs onto the linked invoice file, if one can be found.
                        updateInvoiceFile(obj);
                    }
                }
                return success;
            } else {
                logger.info("快照生成正在处理{}", pk);
            }
        } catch (Throwable e) {
            throw e;
        }
        return false;
    }

    /**
     * Links an existing snapshot to the invoice file with this serial number. An empty object is
     * returned when the hash is empty, the invoice file is missing, or it already has a
     * snapshot_url.
     */
    public JSONObject updateInvoiceFile(String fileHash, String serialNo) {
        if (StringUtils.isNotEmpty(fileHash)) {
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject fileIdDynamicObject =
                    CommonUtils.loadSingle("rim_invoice_file", new QFilter[] {tenantFilter, serialFilter});
            if (fileIdDynamicObject != null && StringUtils.isEmpty(fileIdDynamicObject.getString("snapshot_url"))) {
                QFilter hashFilter = new QFilter("file_hash", "=", fileHash);
                // If no snapshot record has this hash, the null is handled by the shared overload
                // and yields an empty result.
                DynamicObject obj =
                        BusinessDataServiceHelper.loadSingle(SnapshotService.tabId, fields, new QFilter[] {hashFilter});
                return updateInvoiceFile(obj, serialNo, fileHash, fileIdDynamicObject);
            }
        }
        return new JSONObject();
    }

    /**
     * Called after a successful conversion; finds the invoice file from the record's serial
     * number, or from the cache entry written by getResultAndUpdateSerial when the record has
     * none.
     */
    private JSONObject updateInvoiceFile(DynamicObject obj) {
        String serialNo = obj.getString("serial_no");
        String fileHash = obj.getString("file_hash");
        if (StringUtils.isEmpty(serialNo)) {
            // 一定要5分钟之内通知，不然申请单失去读取快照的机会了
            serialNo = (String) CacheHelper.get("snapNo" + fileHash);
        }
        // Without a serial number from either source, no invoice file is updated and an empty
        // object is returned.
        if (!StringUtils.isEmpty(serialNo)) {
            logger.info("快照生成成功,更新发票{}", serialNo);
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject fileIdDynamicObject =
                    CommonUtils.loadSingle("rim_invoice_file", new QFilter[] {tenantFilter, serialFilter});
            return updateInvoiceFile(obj, serialNo, fileHash, fileIdDynamicObject);
        }
        return new JSONObject();
    }

    /**
     * Writes the snapshot's URLs onto the invoice file and returns them as pdfUrl, ofdUrl and
     * snapshotUrl; returns an empty object unless both rows exist and carry the same file hash.
     */
    private JSONObject updateInvoiceFile(DynamicObject obj, String serialNo, String fileHash,
                                         DynamicObject fileIdDynamicObject) {
        JSONObject result = new JSONObject();
        // 存在时更新，不存在时不要视为成功，这里照成图片更新异常，因为fileid还没生成呢
        if (obj != null && fileIdDynamicObject != null && fileHash.equals(fileIdDynamicObject.getString("file_hash"))) {
            // Taken before any change so the history entry can compare old and new values.
            Map<String, Object> oldMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
            // File types are compared exactly here, while conversion matches them ignoring case.
            // For PDF the original file is the PDF itself; for OFD the original is the OFD and the
            // PDF is the converted one.
            if (PDF.equals(obj.get("file_type"))) {
                fileIdDynamicObject.set("pdf_url", obj.get("file_url"));
            } else if (OFD.equals(obj.get("file_type"))) {
                fileIdDynamicObject.set("ofd_url", obj.get("file_url"));
                fileIdDynamicObject.set("pdf_url", obj.get("pdf_url"));
            }
            fileIdDynamicObject.set("snapshot_url", obj.get("snapshot_url"));
            // image_url gets the same snapshot URL.
            fileIdDynamicObject.set("image_url", obj.get("snapshot_url"));
            Map<String, Object> newMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
            SaveServiceHelper.update(fileIdDynamicObject);
            // 保存修改历史
            FileSaveTask.saveHis(oldMap, newMap);
            result.put("pdfUrl", fileIdDynamicObject.getString("pdf_url"));
            result.put("ofdUrl", fileIdDynamicObject.getString("ofd_url"));
            result.put("snapshotUrl", fileIdDynamicObject.getString("snapshot_url"));
        } else {
            logger.info("快照生成成功,文件记录不存在不更新发票{}-{}", serialNo, fileHash);
        }
        return result;
    }

    /**
     * Converts file bytes and uploads the outputs, returning snapshotUrl and, for OFD, pdfUrl as
     * the upload results. Types other than OFD or PDF give an empty object. Any Throwable is
     * logged and also gives an empty object, since keys are added only after every step succeeds.
     */
    public JSONObject createSnapshot(byte[] fileContent, String fileType, String pdfUrl, String imageUrl) {
        JSONObject result = new JSONObject();
        String fileId = UUID.randomUUIDZero();
        // 上传容器的路径
        String path = FileUploadUtils.getInvoiceDir("snap") + fileId;
        try {
            FileConvertService fileConvertService = new FileConvertService();
            if (OFD.equalsIgnoreCase(fileType)) {
                // 覆盖
                if (StringUtils.isEmpty(pdfUrl)) {
                    pdfUrl = path + ".pdf";
                }
                if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = path + ".jpg";
                }
                // The image is rendered from the converted PDF bytes, not from the OFD.
                byte[] pdfByte = OfdUtil.convertToPdfNew(fileContent);
                String pdfResult = FileConvertUtils.upload(pdfByte, null, pdfUrl);
                String imageResult = fileConvertService.pdf2imageByte(pdfByte, imageUrl);
                result.put("snapshotUrl", imageResult);
                result.put("pdfUrl", pdfResult);
            } else if (PDF.equalsIgnoreCase(fileType)) {
                if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = path + ".jpg";
                }
                // PDF input is rendered directly and no PDF is uploaded, so pdfUrl stays absent.
                String image = fileConvertService.pdf2imageByte(fileContent, imageUrl);
                result.put("snapshotUrl", image);
            }
        } catch (Throwable t) {
            logger.info("快照生成失败:{}", t);
        }
        return result;
    }

    /**
     * Returns the stored URLs for a hash already converted; otherwise it queues the file or
     * converts it inline. When sync is true it saves a waiting record, starts the batch job and
     * returns an empty object without using fileContent. When false it converts now to fresh
     * target paths and returns the URLs only if a snapshot was produced.
     */
    public JSONObject createSnapshot(byte[] fileContent, String fileHash, String fileUrl, String fileName,
                                     String fileType, boolean sync) {
        logger.info("快照生成是否异步{}", sync);
        JSONObject result = new JSONObject();
        QFilter filter = new QFilter("file_hash", "=", fileHash);
        DynamicObject[] list =
                BusinessDataServiceHelper.load(SnapshotService.tabId, fields, new QFilter[] {filter});
        Long id = null;
        // Only the first record with this hash is considered; a successful one short-circuits
        // without converting again.
        if (list != null && list.length > 0) {
            DynamicObject obj = list[0];
            if (STATUS_SUCCESS.equals(obj.getString("status"))) {
                result.put("snapshotUrl", obj.get("snapshot_url"));
                result.put("pdfUrl", obj.get("pdf_url"));
                return result;
            }
            // A waiting or failed record is reused by id rather than duplicated.
            id = obj.getLong("id");
        }
        if (sync) {
            // 异步保存
            DynamicObject obj = null;
            if (id == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(SnapshotService.tabId);
                obj.set("create_time", new Date());
            } else {
                obj = BusinessDataServiceHelper
                        .loadSingle(id, EntityMetadataCache.getDataEntityType(SnapshotService.tabId));
            }
            String traceId = RequestContext.get().getTraceId();
            obj.set("file_hash", fileHash);
            obj.set("file_name", fileName);
            obj.set("file_type", fileType);
            obj.set("file_url", fileUrl);
            // Resetting status and deal_times gives even a previously failed record five fresh
            // attempts.
            obj.set("status", STATUS_WAITING);
            obj.set("deal_times", 0);
            obj.set("update_time", new Date());
            obj.set("traceid", traceId);
            SaveServiceHelper.save(new DynamicObject[] {obj});
            // The job picks this record up asynchronously; if another run holds the job lock, the
            // record waits for a later pass or run.
            start();
        } else {
            // 同步保存
            JSONObject fileResult = createSnapshot(fileContent, fileType, null, null);
            logger.info("快照生成同步生成结果：{}", fileResult);
            DynamicObject obj = null;
            // A new record is not given deal_times here, while a reused one is reset to 0.
            if (id == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(SnapshotService.tabId);
                obj.set("create_time", new Date());
                obj.set("file_hash", fileHash);
                obj.set("file_type", fileType);
                obj.set("file_url", fileUrl);
                obj.set("status", STATUS_WAITING);
            } else {
                obj = BusinessDataServiceHelper
                        .loadSingle(id, EntityMetadataCache.getDataEntityType(SnapshotService.tabId));
                obj.set("status", STATUS_WAITING);
                obj.set("deal_times", 0);
            }
            // If no snapshot came back, the record stays waiting, so a later batch run retries it
            // from file_url; this branch does not start that run itself.
            if (!StringUtils.isEmpty(fileResult.getString("snapshotUrl"))) {
                obj.set("status", STATUS_SUCCESS);
                obj.set("snapshot_url", fileResult.getString("snapshotUrl"));
                obj.set("pdf_url", fileResult.getString("pdfUrl"));
                result.put("pdfUrl", fileResult.getString("pdfUrl"));
                result.put("snapshotUrl", fileResult.getString("snapshotUrl"));
            }
            obj.set("file_name", fileName);
            obj.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
        return result;
    }

    /**
     * Attaches a serial number to the snapshot for this hash and returns whatever URLs already
     * exist, mapped by file type as in the invoice file update.
     */
    public JSONObject getResultAndUpdateSerial(String fileHash, String serialNo) {
        logger.info("快照生成,更新发票流水号{}-{}", serialNo, fileHash);
        JSONObject result = new JSONObject();
        QFilter filter = new QFilter("file_hash", "=", fileHash);
        DynamicObject[] list =
                BusinessDataServiceHelper.load(SnapshotService.tabId, fields, new QFilter[] {filter});
        // Cached before the lookup, so a snapshot record saved later, or one still lacking
        // serial_no when it completes, can still be matched through updateInvoiceFile.
        CacheHelper.put("snapNo" + fileHash, serialNo, 60 * 5);
        // When no record exists, only the cache entry is written and an empty object is returned.
        if (list != null && list.length > 0) {
            DynamicObject obj = list[0];
            obj.set("serial_no", serialNo);
            obj.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {obj});
            String snapshotUrl = obj.getString("snapshot_url");
            // URLs are returned only once a snapshot exists; until then the result is empty even
            // though the serial number was saved.
            if (!StringUtils.isEmpty(snapshotUrl)) {
                result.put("snapshotUrl", obj.get("snapshot_url"));
                if (PDF.equals(obj.get("file_type"))) {
                    result.put("pdfUrl", obj.get("file_url"));
                } else if (OFD.equals(obj.get("file_type"))) {
                    result.put("ofdUrl", obj.get("file_url"));
                    result.put("pdfUrl", obj.get("pdf_url"));
                }
            }
        }
        return result;
    }
}
