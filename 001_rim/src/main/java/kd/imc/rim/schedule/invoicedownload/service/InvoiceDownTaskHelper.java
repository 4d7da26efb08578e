/*
 * Spreads a scheduled download job over several runs through a cache list named by the job's key.
 * getDownIds returns ids to queue only while that list is empty, and getDownDynamicObject pushes
 * them, then pops one page of up to pageSize ids and loads those rows. Callers must call
 * getDownIds first and pass its ids on with the same key, together with the entity that key maps
 * to.
 */
package kd.imc.rim.schedule.invoicedownload.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票下载定时任务的分批取数：待处理记录的id放入以任务缓存标识命名的队列，每次运行从队列中取一页处理，
 * 队列取空后再从数据库补充，这样大量记录分摊到多次运行
 */
public class InvoiceDownTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownTaskHelper.class);

    private static final String HEAD_DOWNLOAD_CACHE_KEY = "rim_invoice_head_download";

    /**
     * 记录本次下载是否走头表下载(1是，0否)
     */
    public static void putCacheHeadDownload(boolean headDownload) {
        CacheHelper.put(HEAD_DOWNLOAD_CACHE_KEY, headDownload ? "1" : "0", 24 * 3600);
    }

    /**
     * 队列为空时取出该任务的全部待处理记录id；队列中还有待处理记录时返回空列表，先处理队列
     *
     * @param cacheKey 任务缓存标识
     */
    public static List<Long> getDownIds(String cacheKey) {
        Long queueSize = CacheHelper.getLlen(cacheKey);
        // A missing or empty list triggers a reload; any queued ids mean earlier records are still
        // pending, so nothing new is added.
        if (queueSize != null && queueSize > 0) {
            return new ArrayList<>(0);
        }
        String entity;
        QFilter filter;
        // The two full-download keys read download logs and every other key reads download
        // settings, so getDownDynamicObject must be given the matching entity.
        if (InvoiceDownloadConstant.INVOICE_FULL_CACHE_KEY.equals(cacheKey)
                || InvoiceDownloadConstant.INVOICE_FULL_RPA_CACHE_KEY.equals(cacheKey)) {
            // 允许下载状态的下载日志
            entity = "rim_down_log";
            filter = new QFilter("gov_status", "in", InvoiceDownloadConstant.ALLOW_DOWN_STATUS);
        } else {
            // 启用的下载设置
            entity = "rim_down_init";
            filter = new QFilter("usestate", "=", Boolean.TRUE);
        }
        // Integer.MAX_VALUE lifts the row limit, so all matching ids are read in one query.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{filter}, "id", Integer.MAX_VALUE);
        List<Long> ids = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            ids.add(Long.valueOf(String.valueOf(pk)));
        }
        LOGGER.info("{}待处理记录数:{}", cacheKey, ids.size());
        return ids;
    }

    /**
     * 把新取出的id放入队列，再从队列取一页记录
     *
     * @param entity   记录所在实体
     * @param ids      getDownIds取出的id
     * @param pageSize 每页条数
     * @param cacheKey 任务缓存标识
     */
    public static DynamicObject[] getDownDynamicObject(String entity, List<Long> ids, int pageSize, String cacheKey) {
        if (ids != null && !ids.isEmpty()) {
            CacheHelper.lpush(cacheKey, ids.stream().map(String::valueOf).toArray(String[]::new));
        }
        List<Object> pageIds = new ArrayList<>(pageSize);
        // Example: with pageSize 100 and 250 ids queued, three runs take 100, 100 and 50 ids, the
        // third stopping on a blank pop; the next run finds the list empty and refills it from the
        // database.
        for (int i = 0; i < pageSize; i++) {
            String id = CacheHelper.rpop(cacheKey);
            if (StringUtils.isBlank(id)) {
                break;
            }
            pageIds.add(Long.valueOf(id));
        }
        // An empty page returns an empty array, not null.
        if (pageIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pageIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }
}
