/*
 * Base for handling downloaded invoice data. deal loads rim_down_input rows by id and passes each
 * one, with the caller's request context, to the subclass's dealSingle. Shared helpers let
 * subclasses mark matching rim_down_account rows as downloaded. They also resolve a tax number to
 * its organization through rim_down_init, caching both the org id and the is_check flag.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class InvoiceDealService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDealService.class);

    /**
     * Default for the check_config_mins setting. cacheConfig multiplies the resulting value by 60
     * before using it as the cache lifetime.
     */
    protected static final int CONFIG_MINS = 15;

    /**
     * 逐条处理idList对应的数据
     *
     * @param requestContext 请求上下文
     * @param idList     需要下载数据中心的数据id
     */
    public void deal(RequestContext requestContext, List<Object> idList) {

        // A null or empty id list only logs a message and loads nothing.
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
            DynamicObject[] datalist = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
            for (DynamicObject data : datalist) {
                dealSingle(requestContext, data);
            }
        } else {
            LOGGER.info("InputInvoiceDownDealTask-没有需要处理的数据");
        }
    }

    /**
     * 单张发票下载
     */
    public abstract void dealSingle(RequestContext requestContext, DynamicObject data);

    /**
     * 更新下载台账
     */
    public void updateDownAccount(String syncStatus, String serialNo, String fpySerialNo, String dataType, Long invoiceType) {
        // Passing 0 as the main type switches off the fallback in the full overload, because that
        // fallback requires mainInvoiceType > 0.
        updateDownAccount(syncStatus, serialNo, fpySerialNo, dataType, invoiceType, 0L);
    }

    /**
     * 更新下载台账
     */
    public void updateDownAccount(String syncStatus, String serialNo, String fpySerialNo, String dataType, Long invoiceType, Long mainInvoiceType) {
        //下载成功
        if ("1".equals(syncStatus)) {
            // Only syncStatus "1" does anything; any other value leaves the account rows
            // untouched.
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            QFilter dataTypeFilter = new QFilter("data_type_tb", "=", dataType);
            // Stays null when invoiceType is null or not positive, and is then passed as a null
            // entry in the filter array.
            QFilter invoiceTypeFilter = null;
            if (invoiceType != null && invoiceType > 0L) {
                invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
            }
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_account", "id,status", new QFilter[]{serialNoFilter, dataTypeFilter, invoiceTypeFilter});
            if (!CollectionUtils.isEmpty(collection)) {
                // Rows already at status "1" are dropped, so their fpy_serial_no and modifytime
                // keep their first values. If none remain, nothing is saved.
                Object[] idList = collection.stream().filter(s -> !"1".equals(s.getString("status"))).map(s -> s.get("id")).toArray();
                if (!ObjectUtils.isEmpty(idList)) {
                    QFilter idFilter = new QFilter("id", "in", idList);
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_down_account", "id,status,fpy_serial_no,modifytime,invoice_type", idFilter.toArray());
                    for (DynamicObject object : dynamicObjects) {
                        // A detail row with no invoice type, or a type of 0 or less, takes
                        // mainInvoiceType when that is positive. For example, 0 with main 10
                        // becomes 10, while 5 stays 5.
                        long accountType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
                        //如果明细没有，使用策略空的
                        if (accountType <= 0L && mainInvoiceType > 0L) {
                            object.set("invoice_type", mainInvoiceType);
                        }
                        object.set("status", "1");
                        object.set("fpy_serial_no", fpySerialNo);
                        object.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(dynamicObjects);
                }
            }
        }
    }

    /**
     * 获取当前税号获得的orgId
     */
    public Long getOrgIdByTaxNo(String taxNo) {
        // An empty tax number returns null without any query.
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        // A cache hit returns the stored org id. On a miss, cacheConfig queries rim_down_init and
        // refills the cache, and null comes back when no config row exists.
        String cache = CacheHelper.get("down_org_taxno_key" + taxNo);
        if (!StringUtils.isEmpty(cache)) {
            return Long.parseLong(cache);
        }
        Pair<Long, String> config = cacheConfig(taxNo, null);
        return config.getLeft();
    }

    /**
     * @param orgId 组织
     */
    protected Pair<Long, String> cacheConfig(String taxNo, Long orgId) {
        QFilter qFilter;
        // The tax number takes priority, and orgId is used only when taxNo is empty.
        if (StringUtils.isNotEmpty(taxNo)) {
            qFilter = new QFilter("userorg.taxpayer_tax_no", "=", taxNo);
        } else {
            qFilter = new QFilter("userorg.taxpayer_org", "=", orgId);
        }
        DynamicObject downInitObj = QueryServiceHelper.queryOne("rim_down_init", "is_check,userorg.taxpayer_tax_no,userorg.taxpayer_org.id", qFilter.toArray());
        String isCheck = "";
        Long configOrgId = null;
        if (downInitObj != null) {
            // A null or empty is_check is treated as "1". With no config row, isCheck stays "" and
            // the org id stays null, and nothing is cached.
            isCheck = Optional.ofNullable(downInitObj.getString("is_check")).filter(StringUtils::isNotEmpty).orElse("1");
            configOrgId = downInitObj.getLong("userorg.taxpayer_org.id");
            String configTaxNo = downInitObj.getString("userorg.taxpayer_tax_no");

            //缓存15分钟
            int hours = InvoiceDownloadConstant.getPageSizeFromConfig(CONFIG_MINS, "check_config_mins");
            // The lifetime is the configured value times 60, so the default of 15 gives 900. The
            // check flag is keyed by org id and the org id by tax number, which is the key
            // getOrgIdByTaxNo reads.
            CacheHelper.put("down_check_config_key" + configOrgId, isCheck, hours * 60);
            CacheHelper.put("down_org_taxno_key" + configTaxNo, String.valueOf(configOrgId), hours * 60);
        }
        return Pair.of(configOrgId, isCheck);
    }
}
