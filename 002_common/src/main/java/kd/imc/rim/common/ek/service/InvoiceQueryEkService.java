/*
 * Customisation points for invoice query lists. Every method has a default, so an implementation
 * overrides only what it needs. By default getListConfig passes the config through unchanged,
 * formatExp and createFilters return null, convert does nothing and beforeItemClick returns true.
 * EkServiceFactory supplies either the configured implementation or InvoiceQueryEkServiceImpl.
 */
package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票查询EK
 */
@SdkDeprecated
public interface InvoiceQueryEkService {

    /**
     * 获取列表配置
     *
     * @param queryType
     * @param invoiceType
     * @param listConfig
     * @return
     */
    @SdkDeprecated
    default ListConfig getListConfig(String queryType, String invoiceType, ListConfig listConfig) {
        // Returns the same object it was given, so the default leaves the list layout exactly as
        // built.
        return listConfig;
    }

    /**
     * 格式化转换
     *
     * @param queryType
     * @param invoiceType
     * @param mainObject
     * @param detailObject
     * @param columnConfig
     * @return
     */
    @SdkDeprecated
    default String formatExp(String queryType, String invoiceType, DynamicObject mainObject, DynamicObject detailObject,
                             ColumnConfig columnConfig) {
        // Default gives null for every column rather than a formatted string.
        return null;
    }

    /**
     * 创建过滤条件
     *
     * @param customParams
     * @return
     */
    @SdkDeprecated
    default List<QFilter> createFilters(Map<String, Object> customParams) {
        // Default is null, not an empty list, so anything iterating the result has to check for
        // null first.
        return null;
    }

    /**
     * 列表结果值转换
     *
     * @param invoice
     * @param result
     */
    @SdkDeprecated
    default void convert(Map<String, Object> invoice, JSONObject result) {
    }

    @SdkDeprecated
    default boolean beforeItemClick(String itemKey, AbstractFormPlugin plugin) {
        // Default returns true for every item key and takes no action on the plugin.
        return true;
    }

}
