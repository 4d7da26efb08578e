/*
 * Runs a database-backed queue of pending file jobs kept in rim_invoice_file_aws. Subclasses write
 * queue rows through insert and do the real work in doBusiness, and newInstance picks the subclass
 * from a row's down_type. The polling methods query batches of pending rows and pass each id to
 * operate. operate loads the row under a per-file distributed lock and runs the handler. It then
 * deletes the row on success, or saves the raised attempt count and marks the row as given up once
 * the configured maximum is reached; success and fail are hooks called after that bookkeeping.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;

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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleAttachDownService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleCoverDownService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleCreateImgService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleDownAndCreateImgService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleGenPdfService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleInvoiceDownService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleMultiTenantDownService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;

public abstract class FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleService.class);

    /**
     * Codes kept in the down_type column and matched in newInstance to pick a handler; matching
     * uses equals on the stored string, so any other value, including null, falls through to the
     * invoice-download handler.
     */
    public static String DOWN_TYPE_ATT = "att";
    public static String DOWN_TYPE_COV = "cov";
    public static String DOWN_TYPE_GEN = "gen";
    public static String DOWN_TYPE_IMG = "img";
    public static String DOWN_TYPE_IMG2 = "img2";
    public static String DOWN_TYPE_DOWN = "down";
    public static String DOWN_TYPE_TENANT = "tenant";

    /**
     * Fixed once when the class loads and appended to the poller's lock key, so startDownAwsFile
     * and startDownAwsFileSyn build the same key for a given number.
     */
    private final static String lockId = UUID.randomUUIDZero();

    /**
     * Returns a new handler on each call; the constant is the receiver of equals, so a null type
     * never throws and reaches the default.
     */
    public static FileHandleService newInstance(String type) {
        if (DOWN_TYPE_ATT.equals(type)) {
            return new FileHandleAttachDownService();
        }
        if (DOWN_TYPE_COV.equals(type)) {
            return new FileHandleCoverDownService();
        }
        if (DOWN_TYPE_GEN.equals(type)) {
            return new FileHandleGenPdfService();
        }
        if (DOWN_TYPE_IMG.equals(type)) {
            return new FileHandleCreateImgService();
        }
        if (DOWN_TYPE_IMG2.equals(type)) {
            return new FileHandleDownAndCreateImgService();
        }
        if (DOWN_TYPE_DOWN.equals(type)) {
            return new FileHandleInvoiceDownService();
        }
        if (DOWN_TYPE_TENANT.equals(type)) {
            return new FileHandleMultiTenantDownService();
        }
        // 未知类型默认按发票文件下载处理
        return new FileHandleInvoiceDownService();
    }

    /**
     * Writes one pending row for fileId into rim_invoice_file_aws from the pushed JSON; each
     * subclass decides the column mapping and whether an existing row is kept or replaced.
     */
    public abstract void insert(String fileId, JSONObject wxPush);

    /**
     * Processes one queue row. Example with a maximum of 2: a row at deal_times 0 that fails is
     * saved with 1 and stays status 0; failing again saves 2, sets status 2 and calls fail. A
     * success on any attempt deletes the row before success runs, so success cannot rely on the
     * row still existing.
     */
    public static void operate(String fileId) {
        //加入分布式锁，防止同一个文件被处理多次
        try (DLock idlock = DLock.create("FileHandleService" + fileId)) {
            DynamicObject object = getFileDynamicObject(fileId);
            // The null check comes first, so a row that cannot be loaded never takes the lock; a
            // lock held elsewhere means the row is skipped with no change.
            if (object != null && idlock.tryLock()) {
                int deal_times = object.getBigDecimal("deal_times").intValue();
                String serialNo = object.getString("serial_no");
                String downType = object.getString("down_type");
                FileHandleService service = FileHandleService.newInstance(downType);
                // Counted before doBusiness, so an exception still uses up an attempt.
                deal_times += 1;
                boolean result = false;
                try {
                    // Any exception from the handler is logged and treated the same as a false
                    // result.
                    result = service.doBusiness(object);
                } catch (Exception e) {
                    logger.error("文件处理失败" + serialNo, e);
                    result = false;
                }
                object.set("update_time", new Date());
                object.set("deal_times", deal_times);
                if (result) {
                    logger.info("文件处理:{}-{}成功", fileId, serialNo);
                    // Deleting by id removes the row from the queue, which is how success is
                    // recorded; no status change is saved on this path.
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_file_aws"),
                            new Object[] {object.get("id")});
                    service.success(object);
                } else {
                    // 超过max_time次失败
                    int max_time = RimConfigUtils.getPageSizeFromConfig(2, "handle_aws_file_xnum");
                    if (deal_times >= max_time) {
                        // Status 2 takes the row out of the polling query, which only selects
                        // status 0.
                        object.set("status", "2");
                    }
                    // Saved before fail runs, so the stored row already holds the final count and
                    // status when the hook is called.
                    SaveServiceHelper.save(new DynamicObject[] {object});
                    if (deal_times >= max_time) {
                        service.fail(object);
                    }
                }
            }
        }

    }

    /**
     * Any exception from loadSingle becomes null, which operate treats as nothing to process.
     */
    private static DynamicObject getFileDynamicObject(String fileId) {
        try {
            DynamicObject object = BusinessDataServiceHelper
                    .loadSingle(fileId, "rim_invoice_file_aws");
            return object;
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * 发票和附件的后置文件处理
     */
    public static void startDownAwsFile(String number) {
        // Runs the poll on a thread pool under a name keyed by number. The body matches
        // startDownAwsFileSyn and takes the same lock, so an async run and a sync run for one
        // number exclude each other.
        ThreadPools.executeOnce("FileGenerate_downAws" + number,
                () -> {
                    // A second caller for the same number that fails to get the lock only logs
                    // that a run is in progress.
                    try (DLock lock = DLock.create("downAws" + number + lockId)) {
                        if (lock.tryLock()) {
                            int emptyTime = 0;
                            // 配置为不启动
                            if ("0".equals(RimConfigUtils.getConfig("downaws"))) {
                                logger.info("下载发票文件不启动{}", number);
                                return;
                            }
                            logger.info("下载发票文件开始{}", number);

                            // At most 5000 rounds of up to 200 rows each, so one run visits at
                            // most 1,000,000 rows before ending, even if rows keep arriving.
                            for (int i = 0; i < 5000; i++) {
                                QFilter filter1 = new QFilter("status", "=", "0");
                                // Rows whose deal_times has reached 2 are no longer selected here,
                                // whatever maximum operate reads from config.
                                QFilter filter2 = new QFilter("deal_times", "<", 2);
                                // 优先文件动作
                                QFilter filter3 = null;
                                // Only number 0 handles gen rows; other numbers skip gen and img
                                // rows in the query and in the loop.
                                if (!"0".equals(number)) {
                                    filter3 = new QFilter("down_type", "!=", "gen").and(new QFilter("down_type", "!=", "img"));
                                }
                                // Oldest first by create_time; a failed row stays status 0 with a
                                // higher count, so the next round can pick it again.
                                DynamicObjectCollection pklist =
                                        QueryServiceHelper.query("rim_invoice_file_aws", "id,serial_no,down_type",
                                                new QFilter[] {filter1, filter2, filter3}, "create_time", 200);
                                if (!CollectionUtils.isEmpty(pklist)) {
                                    // Any non-empty batch resets the counter, so the run ends only
                                    // after two empty queries in a row.
                                    emptyTime = 0;
                                    for (DynamicObject object : pklist) {
                                        // Checked before each row, so setting the stop-downAwsFile
                                        // cache key to any non-empty value ends the run after the
                                        // current row.
                                        String stopFlag = CacheHelper.get("stop-downAwsFile");
                                        if (!StringUtils.isEmpty(stopFlag)) {
                                            // 判断是否已经停止
                                            logger.info("下载发票文件停止{}", number);
                                            return;
                                        }
                                        String down_type = object.getString("down_type");
                                        if ((DOWN_TYPE_GEN.equals(down_type) || DOWN_TYPE_IMG.equals(down_type))
                                                && !"0".equals(number)) {
                                            continue;
                                        }
                                        // operate reloads the full row and takes its own per-file
                                        // lock, so only the id is needed from this query.
                                        FileHandleService.operate(object.getString("id"));
                                    }
                                } else {
                                    if (emptyTime > 0) {
                                        // 连续两次没取到数据，直接退出
                                        break;
                                    }
                                    emptyTime += 1;
                                }
                            }
                            logger.info("下载发票文件结束{}", number);
                        } else {
                            logger.info("下载发票文件运行中{}", number);
                        }
                    }
                });
    }

    /**
     * 发票和附件的后置文件处理
     */
    public static void startDownAwsFileSyn(String number) {
        // Same flow as startDownAwsFile but on the caller's thread, so it returns only when the
        // run ends.
        try (DLock lock = DLock.create("downAws" + number + lockId)) {
            if (lock.tryLock()) {
                int emptyTime = 0;
                // 配置为不启动
                if ("0".equals(RimConfigUtils.getConfig("downaws"))) {
                    logger.info("下载发票文件不启动{}", number);
                    return;
                }
                logger.info("下载发票文件开始{}", number);

                for (int i = 0; i < 5000; i++) {
                    QFilter filter1 = new QFilter("status", "=", "0");
                    QFilter filter2 = new QFilter("deal_times", "<", 2);
                    // 优先文件动作
                    QFilter filter3 = null;
                    if (!"0".equals(number)) {
                        filter3 = new QFilter("down_type", "!=", "gen").and(new QFilter("down_type", "!=", "img"));
                    }
                    DynamicObjectCollection pklist =
                            QueryServiceHelper.query("rim_invoice_file_aws", "id,serial_no,down_type",
                                    new QFilter[] {filter1, filter2, filter3}, "create_time", 200);
                    if (!CollectionUtils.isEmpty(pklist)) {
                        emptyTime = 0;
                        for (DynamicObject object : pklist) {
                            String stopFlag = CacheHelper.get("stop-downAwsFile");
                            if (!StringUtils.isEmpty(stopFlag)) {
                                // 判断是否已经停止
                                logger.info("下载发票文件停止{}", number);
                                return;
                            }
                            String down_type = object.getString("down_type");
                            if ((DOWN_TYPE_GEN.equals(down_type) || DOWN_TYPE_IMG.equals(down_type))
                                    && !"0".equals(number)) {
                                continue;
                            }
                            FileHandleService.operate(object.getString("id"));
                        }
                    } else {
                        if (emptyTime > 0) {
                            // 连续两次没取到数据，直接退出
                            break;
                        }
                        emptyTime += 1;
                    }
                }
                logger.info("下载发票文件结束{}", number);
            } else {
                logger.info("下载发票文件运行中{}", number);
            }
        }
    }

    /**
     * Does the work for one loaded row; true lets operate delete the row, while false or an
     * exception counts as a failed attempt.
     */
    public abstract boolean doBusiness(DynamicObject object);

    /**
     * Hook called after a successful row has been deleted; does nothing unless overridden.
     */
    public void success(DynamicObject object) {

    }

    /**
     * Hook called when a failed attempt brings the count to the limit or above, after the row is
     * saved with status 2; does nothing unless overridden.
     */
    public void fail(DynamicObject object) {

    }

}
