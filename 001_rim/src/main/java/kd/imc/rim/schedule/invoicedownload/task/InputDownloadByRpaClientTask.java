/*
 * Runs a scheduled download of input invoices through RPA, grouping pending download logs by tax
 * number and then by account plus city, so that each account location gets one download task.
 * execute takes a cluster-wide lock, loads a page of rim_down_log records from the RPA cache IDs
 * and hands them to downInvoice. downInvoice drops tax numbers that have no input account and runs
 * handleDown over every account group. It then runs handleDown a second time, with a smaller
 * per-task limit, only for tax numbers that reported failure. Failed tax numbers are gathered in a
 * concurrent set that both the inline path and the pool results write to.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 *<p>
 *    以账号属地维度通过RPA下载进项发票
 *</p>
 */

public class InputDownloadByRpaClientTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputDownloadByRpaClientTask.class);

    /**
     * Config key for how many log records one run loads; execute passes 900 as the first argument
     * alongside it.
     */
    private static final String CONFIG_KEY = "rpa_inoutput_down_size";

    /**
     * Read once when the class loads; it sizes the pool below and is passed to every futureWait
     * call in this class as the throttle count.
     */
    private static int THREADPOOL_SIZE = RimConfigUtils.getPageSizeFromConfig(6, "rim_sch", "rpa_inoutput_down_pool_size");

    /**
     * One fixed pool shared by every instance and every run of this task.
     */
    private static ThreadPool threadPool  = ThreadPools.newFixedThreadPool("InputDownloadByRpaClientTask", THREADPOOL_SIZE);

    static {
        LOGGER.info("下载rpa发票初始化线程池:{}", THREADPOOL_SIZE);
    }
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("下载RPA进项发票数据定时任务执行开始... ");
        long start = System.currentTimeMillis();
        // If tryLock returns false the run only logs and ends; try-with-resources closes the lock
        // either way.
        try (DLock lock = DLock.create("InputDownloadByRpaClientTask" , "InputDownloadByRpaClientTask" )){
            if(lock.tryLock()) {
                List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_rpa_cache");
                int  pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                DynamicObject[] downLogDynamicObjects = InvoiceDownTaskHelper.getDownDynamicObject("rim_down_log", downLogIds, pageSize, "invoice_full_down_rpa_cache");
                downInvoice(requestContext, downLogDynamicObjects);

            } else {
               LOGGER.info("InputDownloadByRpaClientTask-Lock");
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载RPA进项发票数据定时任务执行结束,耗时：" + (end - start));
    }

    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObject) {
        if (ObjectUtils.isEmpty(downLogDynamicObject)) {
            return;
        }
        // 将DynamicObject数组转换为List
        List<DynamicObject> downLogList = new ArrayList<>(Arrays.asList(downLogDynamicObject));
        // Logs with an empty tax_no are discarded and never downloaded; the rest are grouped by
        // tax number, so three logs for A and one for B give {A: 3 logs, B: 1 log}.
        Map<String, List<DynamicObject>> logGroupMap = downLogList.stream().filter(s -> StringUtils.isNotEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        List<String> taxNos = new ArrayList<>(logGroupMap.keySet());

        // 尝试获取账号信息
        List<JSONObject> inputAccounts = AllEleAuthUtil.getInputAccounts(taxNos);
        // Tax numbers that came back with at least one account; handleNotAccount removes every
        // grouped tax number outside this set from logGroupMap in place.
        Set<String> haveAccountTaxNos = inputAccounts.stream().map(s -> s.getString("taxNo")).collect(Collectors.toSet());
        //没有拿到账号税号
        this.handleNotAccount(haveAccountTaxNos, logGroupMap);
        // Nothing is left to download when no tax number had an account.
        if(CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        // The key is the plain concatenation of account and city, so account a1 in city sz keys as
        // a1sz; handleDown makes one lock and one task per key.
        Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream().collect(Collectors.groupingBy(s -> (s.getString("account") + s.getString("city"))));
        // 设置下载上限数
        int downMaxNum = InvoiceDownloadConstant.getPageSizeFromConfig(10, "taxno_down_max_size");
        // 获取单线程配置
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "rpa_down_singlethread");

        // 第一遍下载
        Set<String> failTaxNos = new CopyOnWriteArraySet<>();
        // First pass: every account group is downloaded with the limit read using 10 as the first
        // argument, and failing tax numbers collect in failTaxNos.
        this.handleDown(requestContext, logGroupMap, accountGroupMap, downMaxNum, isSinglethread, failTaxNos);

        // The retry trims logGroupMap to failed tax numbers but reuses the full accountGroupMap,
        // so a group with no failed tax number builds a task with an empty log list; 2 is the
        // first argument for the retry limit.
        if (!failTaxNos.isEmpty()) {
            // 第二遍重下
            Iterator<String> iterator  = logGroupMap.keySet().iterator();
            while(iterator.hasNext()) {
                String taxNo = iterator.next();
                if (!failTaxNos.contains(taxNo)) {
                    iterator.remove();
                }
            }
            int downMaxNum2 = InvoiceDownloadConstant.getPageSizeFromConfig(2, "taxno_down_max_size2");
            this.handleDown(requestContext, logGroupMap, accountGroupMap, downMaxNum2, isSinglethread, failTaxNos);
        }
    }

    /**
     * 通过账号属地维度来下载发票
     * @param requestContext
     * @param logGroupMap
     * @param accountGroupMap
     * @param downMaxNum
     * @param isSinglethread
     * @param failTaxNos
     */
    private void handleDown(RequestContext requestContext, Map<String, List<DynamicObject>> logGroupMap, Map<String, List<JSONObject>> accountGroupMap, int downMaxNum, String isSinglethread, Set<String> failTaxNos) {
        // Futures from every group of this pass accumulate here; index counts submissions and is
        // handed to futureWait after each one.
        List<Future<String>> futureList = new ArrayList<>(8);

        // 遍历以账号的属地信息为分组的数据，
        Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
        int index = 0;
        // Reused across groups and cleared for each one; it feeds only the inline failure path.
        List<String> taxNos = new ArrayList<>(8);
        // dlock锁基于账号属地信息，防止同一个账号属地被多个线程同时下载出现抢账号的情况
        for (Map.Entry<String, List<JSONObject>> entry : entries) {
            String entryKey = entry.getKey();
            // createDLockByMd5 builds the lock from the account-city key; the lock closes when
            // this group's block ends, including after continue.
            try (DLock dLock = LockUtils.createDLockByMd5("rim.account-" + entryKey, "rpa_account_lock");) {
                // A group whose lock is not obtained within the 2000 passed to tryLock is logged
                // and skipped for this pass, so its tax numbers are neither downloaded nor marked
                // failed.
                if(dLock.tryLock(2000)) {
                    List<JSONObject> accounts = entry.getValue();
                    // 遍历某账号属地下所有账号，将该属地下所有账号所属税号对应的下载日志放在一个List里
                    List<DynamicObject> downLogs = new ArrayList<>(8);
                    taxNos.clear();
                    for (JSONObject account : accounts) {
                        String taxNo = account.getString("taxNo");
                        taxNos.add(taxNo);
                        // An account whose tax number has no logs, or lost them before the retry,
                        // adds nothing to downLogs.
                        List<DynamicObject> dynamicObjectList = logGroupMap.get(taxNo);
                        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                            downLogs.addAll(dynamicObjectList);
                        }
                    }
                    // 一个属地下的所有税号生成一个task
                    InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, downLogs, downMaxNum);
                    // Inline mode applies only when the rim_deduction config rpa_down_singlethread
                    // equals "1"; any other value, including null, uses the pool.
                    if("1".equals(isSinglethread)) {
                        try {
                            String rtn = task.call();
                            // A non-empty return marks every tax number of this account group as
                            // failed, not only the one a message names.
                            if (StringUtils.isNotEmpty(rtn)) {
                                this.addFailTaxNo(taxNos, failTaxNos);
                            }
                        } catch (Exception e) {
                            // An exception moves on to the next group without recording a failure,
                            // so those tax numbers are not part of the retry.
                            continue;
                        }
                    } else {
                        futureList.add(threadPool.submit(task));
                        index++;
                        // Waits on the futures submitted so far, throttled by pool size. Any
                        // failure found here is recorded from the returned results.
                        List<String> rtnList = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                        if(!CollectionUtils.isEmpty(rtnList)) {
                            this.addFailTaxNo(rtnList, failTaxNos);
                        }
                    }
                } else {
                    LOGGER.info("locked:" + entryKey);
                }
            }

        }
        // Final wait for the remaining futures; failures here are recorded from the returned
        // results.
        List<String> rtnList = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        if(!CollectionUtils.isEmpty(rtnList)) {
            this.addFailTaxNo(rtnList, failTaxNos);
        }
    }

    /**
     *   将没有账号的下载日志更新信息，并移除该类型下载日志不进行下载
     * @param haveAccountTaxNos
     * @param logGroupMap
     */
    private void handleNotAccount(Set<String> haveAccountTaxNos, Map<String, List<DynamicObject>>  logGroupMap) {
        // With a null account set or no groups, nothing is updated or removed.
        if (haveAccountTaxNos == null || CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }
        for(Map.Entry<String, List<DynamicObject>> entry: logGroupMap.entrySet()) {
            String taxNo = entry.getKey();
            // Each log group without an account gets a localized description that names its tax
            // number, before the next loop removes it.
            if (!haveAccountTaxNos.contains(taxNo)) {
                InvoiceDownHelper.updateDescription(entry.getValue(), String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "InputDownloadByRpaClientTask_0",
                        "imc-rim-formplugin"),taxNo));
            }
        }
        // Removal runs as a separate pass through the key-set iterator, which removes entries from
        // logGroupMap itself; removing inside the loop above would throw
        // ConcurrentModificationException on the HashMap built by groupingBy.
        Iterator<String> iterator  = logGroupMap.keySet().iterator();
        while(iterator.hasNext()) {
            String taxNo = iterator.next();
            if(!haveAccountTaxNos.contains(taxNo)) {
                iterator.remove();
            }
        }
    }

    /**
     * 计算下载过程中没有下载成功的税号，后续进行第二次补偿下载处理
     * @param resultList
     * @param failTaxNos
     */
    private void addFailTaxNo(List<String> resultList, Set<String> failTaxNos) {
        if(CollectionUtils.isEmpty(resultList)) {
            return;
        }
        for(String result: resultList) {
            this.addFailTaxNo(result, failTaxNos);
        }
    }

    private void addFailTaxNo(String result, Set<String> failTaxNos) {
        // A null set or an empty result is ignored, so a task returning an empty string counts as
        // success; a result of "A:timeout" adds A.
        if (failTaxNos == null || StringUtils.isEmpty(result)) {
            return;
        }
        // A task's result reads "taxNo:description"; only the tax number is kept.
        failTaxNos.add(StringUtils.substringBefore(result, ":"));
    }
}
