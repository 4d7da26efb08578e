/*
 * Runs automatic invoice booking for every enabled rim_auto_recorded_task configuration under a
 * distributed lock. execute first queries only the ids of enabled configurations, then loads the
 * full objects and passes each to doTask. When a configuration has no taxpayer organization
 * entries, doTask fills them from authorized organizations in bdm_invoice_permission and saves the
 * configuration, so later runs reuse the saved list. It then calls
 * AutoRecordedService.AutoRecorded once per entry, up to a configured cap.
 */
package kd.imc.rim.schedule.recorded;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recorded.AutoRecordedService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class AutoRecordedTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(AutoRecordedTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("自动入账定时任务执行开始... ");
        try (DLock lock = DLock.create("AutoRecordedTask", "AutoRecordedTask");) {
            if (lock.tryLock()) {
                QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_auto_recorded_task",
                    "id", qFilter.toArray());
                // The id-only query keeps the filter cheap. The load that follows brings in the
                // userorg entry collection that doTask reads and may save.
                Object[] ids = collection.stream().map(s -> s.get("id")).toArray();

                DynamicObject[] configs = BusinessDataServiceHelper.load(ids,
                    EntityMetadataCache.getDataEntityType("rim_auto_recorded_task"));
                // When no configuration is enabled, the loaded array is empty and no work is done.
                if (!ObjectUtils.isEmpty(configs)) {
                    for (DynamicObject config: configs) {
                        doTask(config);
                    }
                }
            } else {
                LOGGER.info("AutoRecordedTask-Lock");
            }
        }
    }

    /**
     * 执行单个自动入账配置；未配置组织时按已授权的组织税号补全后再执行
     *
     * @param config 配置
     */
    public void doTask(DynamicObject config) {
        AutoRecordedService recordedService = new AutoRecordedService();
        // 如果这个组织信息，没有输入的话，就查询bdm_invoice_permission，查询组织关联的所用的税号信息
        DynamicObjectCollection userorg = config.getDynamicObjectCollection("userorg");
        // The backfill runs only when the entry collection is empty, so entries a user has set are
        // never replaced.
        if (CollectionUtils.isEmpty(userorg)) {

            // 根据配置判断是否关闭默认方案
            String closeOrgAutoRecord = ImcConfigUtil.getValue("rim_recorded","close_org_auto_record");
            // A value of "1" turns off this default scheme and returns before anything is saved.
            if ("1".equals(closeOrgAutoRecord)) {
                LOGGER.info("自动入帐-关闭默认方案");
                return;
            }

            // 组织授权信息
            QFilter groupFilter = new QFilter("servergroup", "=", "1");
            QFilter stateFilter = new QFilter("authstate", "=", "1");
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "bdm_invoice_permission",
                "id,orginfo.id as org_id,epinfo.name as name, epinfo.number as tax_no, authstate",
                new QFilter[] { groupFilter ,stateFilter});
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                LOGGER.info("不存在组织信息，不进行关联所有组织");
                return;
            }

            Long createorg = config.getLong("createorg");
            Set<String> taxNoSet = new HashSet<>();
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject org = (DynamicObject) dynamicObjectCollection.get(i);
                if (org != null) {
                    Long orgId = org.getLong("org_id");
                    if (orgId != null && orgId > 0) {
                        String name = org.getString("name");
                        String taxNo = org.getString("tax_no");
                        // taxNoSet.add returns false for a repeated tax number, so each tax number
                        // is added once. The first usable organization also becomes createorg when
                        // none is set.
                        if (StringUtils.isNotBlank(taxNo) && taxNoSet.add(taxNo)) {
                            if (createorg == null || createorg <= 0) {
                                // 这里把默认的orgid优先赋值给创建组织,保证创建组织不会为空
                                createorg = orgId;
                            }
                            DynamicObject item = userorg.addNew();
                            // seq follows the row's position in the query result, so skipped rows
                            // leave gaps: valid rows at positions 0 and 2 get seq 1 and 3.
                            item.set("seq", i+1);
                            item.set("taxpayer_org", orgId);
                            item.set("taxpayer_tax_no", taxNo);
                            item.set("taxpayer_name", name);
                        }
                    }
                }
            }
            // Saving persists the new entries and createorg, so the next run finds userorg filled
            // and skips the backfill.
            config.set("createorg", createorg);
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
        // 如果userorg还是为空，就返回，不需要进行下一步操作
        if (CollectionUtils.isEmpty(userorg)) {
            LOGGER.info("不存在组织信息，不进行自动入帐，配置id: {}", config.get("id"));
            return;
        }
        // 每次执行的税号个数上限
        int queryInvoiceSize = RimConfigUtils.getPageSizeFromConfig(100,
            "rim_recorded", "auto_taxno_size");
        // A negative configured cap falls back to 100. A cap of 0 makes the loop break at once, so
        // nothing is booked.
        if (queryInvoiceSize < 0 ) {
            queryInvoiceSize = 100;
        }
        for (int i = 0; i < userorg.size(); i++) {
            // With 150 entries and a cap of 100, entries at index 100 and above are not processed
            // in this run.
            if (i >= queryInvoiceSize) {
                LOGGER.info("执行的税号不超过，执行税号个数, {}, 配置id: {}", queryInvoiceSize, config.get("id"));
                break;
            }
            DynamicObject orgObj = (DynamicObject) userorg.get(i);
            // The helper converts the taxpayer_org value, which may be stored in another form, to
            // a Long before the service call.
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
            recordedService.AutoRecorded(config, orgId, orgObj.getString("taxpayer_tax_no"));
        }
    }

}
