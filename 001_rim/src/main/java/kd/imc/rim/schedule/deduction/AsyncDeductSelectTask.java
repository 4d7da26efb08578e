/*
 * Scheduled job that drains a shared cache queue of select-log ids whose handle_status is 3, loads
 * those logs a page at a time and hands them to AsyncDeductServiceTask. execute takes a
 * distributed lock and refills the queue through putIdToCache only when the queue is empty, then
 * calls queryLogByQueue repeatedly. Each page goes through handle, which groups the logs by tax
 * number. When select_log_city is "1", tax numbers whose dk type is "4" go to handleRpaData, which
 * regroups them by account plus city under a per-account lock, and the rest go to handleCertData.
 * Tasks run inline when sync_deduct_thread is "1" and on a shared fixed thread pool otherwise.
 */
package kd.imc.rim.schedule.deduction;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductServiceTask;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

public class AsyncDeductSelectTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectTask.class);
    /**
     * Read once at class load from rim_sch/deduct_pool_size, with 10 passed alongside the key. The
     * same value sizes the static pool and is handed to futureWait as its batch size.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(10, "rim_sch", "deduct_pool_size");
    /**
     * Static, so every execution of this task in the JVM submits to the same pool.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("AsyncDeductSelectTask", THREADPOOL_SIZE);

    static {
        LOGGER.info("勾选初始化线程池:{}", THREADPOOL_SIZE);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        LOGGER.info("异步勾选结果查询定时任务执行开始... ");
        // The lock name is fixed, so a run that loses tryLock only logs and does no work.
        // Try-with-resources releases the lock however the block exits.
        try (DLock lock = DLock.create("AsyncDeductSelectTask", "AsyncDeductSelectTask")) {
            if (lock.tryLock()) {
                // False only when the queue is empty and no log has status 3, leaving nothing to
                // process.
                if (!this.putIdToCache()) {
                    return;
                }
                // With the values 800 and 100, one run pops at most 800 × 100 = 80,000 ids. The
                // loop ends earlier when a page comes back short.
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(800, "async_deduct_size");
                int countPages = InvoiceDownloadConstant.getPageSizeFromConfig(100, "async_deduct_count_page");
                for (int i = 1; i <= countPages; i++) {
                    // result is 1 only when a full page was popped, meaning more ids may still be
                    // queued.
                    int result = this.queryLogByQueue(pageSize, requestContext);
                    if (result < 1) {
                        break;
                    }
                }
            } else {
                LOGGER.info("AsyncDeductSelectTask-Lock");
            }
        }
        LOGGER.info("异步勾选结果查询定时任务执行结束... ");
    }

    /**
     * 缓存队列为空时，查询处理状态为3的勾选日志放入缓存队列
     */
    private boolean putIdToCache() {
        // The table is queried only when the list length is null or zero, so ids queued by an
        // earlier run are consumed before any status-3 log is pushed again.
        Long cache = CacheHelper.getLlen("list_async_deduct_cache");
        if (Objects.isNull(cache) || cache <= 0) {
            QFilter handleStatusFilter = new QFilter("handle_status", "=", "3");
            // Fetches only the id column of every status-3 log in one query, ordered by
            // create_time.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_select_log", "id", handleStatusFilter.toArray(), "create_time");
            if (CollectionUtils.isEmpty(collection)) {
                return false;
            }
            // Ids are stored as strings. toArray keeps the create_time order even on a parallel
            // stream.
            String[] ids = collection.parallelStream().map(s -> String.valueOf(s.getLong("id"))).toArray(String[]::new);
            CacheHelper.lpush("list_async_deduct_cache", ids);
        }
        return true;
    }

    private int queryLogByQueue(int pageSize, RequestContext rc) {
        int result = 0;
        Long cache = CacheHelper.getLlen("list_async_deduct_cache");
        if (Objects.nonNull(cache) && cache > 0) {
            List<Long> selectLogIds = Lists.newArrayList();
            // Pops up to pageSize ids, and a blank value means the queue ran dry mid-page. For
            // example, 300 ids left with pageSize 800 yields 300 ids and result stays 0.
            for (int i = 0; i < pageSize; i++) {
                String rpop = CacheHelper.rpop("list_async_deduct_cache");
                if (StringUtils.isBlank(rpop)) {
                    break;
                }
                selectLogIds.add(Long.parseLong(rpop));
            }

            DynamicObject[] selectLogs = BusinessDataServiceHelper.load(selectLogIds.toArray(),
                    EntityMetadataCache.getDataEntityType("rim_select_log"));
            handle(selectLogs, rc);
            // A full page sets result to 1 so execute fetches another page, and a short page ends
            // the loop.
            if (selectLogIds.size() >= pageSize) {
                result = 1;
            }
            return result;
        }
        return result;
    }

    /**
     * 发票勾选处理主方法
     */
    public void handle(DynamicObject[] selectLogs, RequestContext rc) {
        // "1" makes every AsyncDeductServiceTask run on the calling thread instead of the pool.
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "sync_deduct_thread");
        if (ObjectUtils.isEmpty(selectLogs)) {
            return;
        }
        List<DynamicObject> collection = new ArrayList<>(Arrays.asList(selectLogs));
        //按税号分组
        Map<String, List<DynamicObject>> logGroupMap = collection.stream()
                .filter(s -> StringUtils.isNotEmpty(s.getString("tax_no")))
                .collect(Collectors.groupingBy(s -> s.getString("tax_no")));

        // Logs with an empty tax_no were dropped by the filter above, so although popped from the
        // queue they are not processed in this run.
        List<String> taxNos = new ArrayList<>(logGroupMap.keySet());
        //按城市处理
        String flag = RimConfigUtils.getConfig("rim_deduction", "select_log_city");
        // Unless select_log_city is "1", every tax number, RPA or not, takes the certificate path.
        if (!"1".equals(flag)) {
            handleCertData(taxNos, logGroupMap, rc, isSinglethread);
            return;
        }
        //有rpa，有非rpa
        List<String> rpaTaxNos = new ArrayList<>(8);
        for (String taxNo : taxNos) {
            String dkType = DeductionConstant.getDkType(taxNo);
            // Dk type "4" sends a tax number to the account-based path, and the type is looked up
            // once per tax number.
            if ("4".equals(dkType)) {
                rpaTaxNos.add(taxNo);
            }
        }
        Map<String, List<DynamicObject>> rpaLogGroupMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(rpaTaxNos)) {
            taxNos.removeAll(rpaTaxNos);//剩下的，选择证书算
            // Moving these groups out of logGroupMap keeps the two paths disjoint, so no log is
            // handed to both.
            for (String rpaTaxNo : rpaTaxNos) {
                //清单数据取出来
                rpaLogGroupMap.put(rpaTaxNo, logGroupMap.remove(rpaTaxNo));
            }
        }
        // Certificate groups are handled before RPA groups, and each call builds its own future
        // list.
        handleCertData(taxNos, logGroupMap, rc, isSinglethread);
        handleRpaData(rpaTaxNos, rpaLogGroupMap, rc, isSinglethread);

    }

    /**
     * 选证书的处理
     */
    private void handleCertData(List<String> taxNos, Map<String, List<DynamicObject>> logGroupMap, RequestContext rc, String isSinglethread) {
        // Both must be non-empty, but taxNos is only a guard here because the loop walks
        // logGroupMap itself.
        if (CollectionUtils.isEmpty(taxNos) || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();
        List<Future<Boolean>> futureList = new ArrayList<>(8);
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : entrySet) {


            List<DynamicObject> logs = entry.getValue();
            if (CollectionUtils.isEmpty(logs)) {
                continue;
            }
            // One task per tax number, carrying all of that tax number's logs from this page.
            AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, logs);
            if ("1".equals(isSinglethread)) {
                try {
                    task.call();
                } catch (Exception e) {
                    //此处catch,防止中断，若中断后面的选证书的就走不到了。所有catch并不处理
                }
                continue;
            }
            futureList.add(threadPool.submit(task));
            // index counts submitted tasks and is passed with the pool size after every submit.
            // After the loop the pool size is passed as both arguments.
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, ++index);
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }

    /**
     * rpa的处理
     * 根据账号粒度去找勾选日志
     */
    private void handleRpaData(List<String> taxNos, Map<String, List<DynamicObject>> logGroupMap, RequestContext rc, String isSinglethread) {
        if (CollectionUtils.isEmpty(taxNos) || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        // 根据税号获取账号
        List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(taxNos);
        // Tax numbers that appear in at least one returned account record.
        Set<String> haveAccountTaxNos = inputAccounts.stream().map(s -> s.getString("taxNo")).collect(Collectors.toSet());
        //taxNos和haveAccountTaxNos相差的集合就是没有账号要写回的
        handleNotAccount(haveAccountTaxNos, logGroupMap, rc);
        if (CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        // Keys join account and city, so one task covers every tax number under the same account
        // in the same city. For example, two tax numbers under one account and city merge into a
        // single task.
        Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream().collect(
                Collectors.groupingBy(s -> s.getString("account") + s.getString("city")));

        List<Future<Boolean>> futureList = new ArrayList<>(8);
        int index = 0;
        Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
        for (Map.Entry<String, List<JSONObject>> entry : entries) {
            String entryKey = entry.getKey();
            // One lock per account-city key. If tryLock(2000L) fails, the group is only logged and
            // its logs are not handled in this run.
            try (DLock dLock = LockUtils.createDLockByMd5("rim.account-" + entryKey, "rpa_account_lock")) {
                if (dLock.tryLock(2000L)) {
                    List<JSONObject> accounts = entry.getValue();
                    List<DynamicObject> selectLogs = new ArrayList<>(8);
                    // Merges the logs of every tax number under this account. A listed tax number
                    // with no logs in this page adds nothing.
                    for (JSONObject account : accounts) {
                        List<DynamicObject> dynamicObjectList = logGroupMap.get(account.getString("taxNo"));
                        if (CollectionUtils.isEmpty(dynamicObjectList)) {
                            continue;
                        }
                        selectLogs.addAll(dynamicObjectList);
                    }
                    // selectLogs can be empty when none of the account's tax numbers had logs in
                    // this page, and the task is still created.
                    AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, selectLogs);
                    if ("1".equals(isSinglethread)) {
                        try {
                            task.call();
                        } catch (Exception e) {
                            //此处catch,防止中断，若中断后面的选证书的就走不到了。所有catch并不处理
                        }
                        // Skipping the pool path still leaves the block, so try-with-resources
                        // releases the account lock.
                        continue;
                    }
                    futureList.add(threadPool.submit(task));
                    CommonUtils.futureWait(futureList, THREADPOOL_SIZE, ++index);
                } else {
                    LOGGER.info("locked:" + entryKey);
                }
            }
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }

    private void handleNotAccount(Set<String> haveAccountTaxNos, Map<String, List<DynamicObject>> logGroupMap, RequestContext rc) {
        // A null set or an empty map leaves the map untouched.
        if (haveAccountTaxNos == null || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        Set<Map.Entry<String, List<DynamicObject>>> entries = logGroupMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            String taxNo = entry.getKey();
            //不存在账号
            if (!haveAccountTaxNos.contains(taxNo)) {
                // Groups without an account always run synchronously, one task each, whatever
                // sync_deduct_thread says.
                AsyncDeductServiceTask task = new AsyncDeductServiceTask(rc, entry.getValue());
                try {
                    task.call();
                } catch (Exception e) {
                    //此处catch,防止中断，若中断后面的选证书的就走不到了。所有catch并不处理
                }
            }
        }
        // Removal waits until the first loop is done and uses the key-set iterator, which also
        // drops the entry from logGroupMap so the caller sees only groups with an account.
        Iterator<String> iterator = logGroupMap.keySet().iterator();
        while (iterator.hasNext()) {
            String taxNo = iterator.next();
            //从logGroupMap中剔除没有账号的税号，剩余的就是存在账号的
            if (!haveAccountTaxNos.contains(taxNo)) {
                iterator.remove();
            }
        }
    }

}
