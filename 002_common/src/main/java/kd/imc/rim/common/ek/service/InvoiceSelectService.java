/*
 * Callback points around invoice selection: pre-selection, selection, transport and agricultural
 * invoices, the filters used for automatic recording and deduction after selection, and extra
 * fields for the pre-selection reply. The event hooks default to doing nothing. Both filter hooks
 * default to null, and the field hook defaults to an empty list. EkServiceFactory returns the
 * configured implementation or InvoiceSelectServiceImpl.
 */
package kd.imc.rim.common.ek.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.ek.model.InvoiceSelect;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;

/**
 * 发票勾选EK
 */
@SdkDeprecated
public interface InvoiceSelectService {

    /**
     * 预勾选成功
     *
     * @param originPath
     */
    @SdkDeprecated
    default void afterPreSelected(InvoiceSelect originPath) {

    }

    /**
     * 勾选成功
     *
     * @param originPath
     */
    @SdkDeprecated
    default void afterSelected(InvoiceSelect originPath) {

    }

    /**
     * 货运发票勾选成功
     *
     * @param originPath
     */
    @SdkDeprecated
    default void afterTransportSelected(InvoiceSelect originPath) {

    }

    /**
     * 农险发票勾选成功
     *
     * @param param
     */
    @SdkDeprecated
    default void afterAgricHanded(InvoiceSelect param) {

    }

    /**
     * 勾选跳转后自动认领EK
     * @param autoRecordedConfig
     * @return
     */
    @SdkDeprecated
    default List<QFilter> getAutoRecordedQFilter(DynamicObject autoRecordedConfig) {
        // Default null means no extra filters, and any caller adding these to a query must test
        // for null.
        return null;
    }

    /**
     * 勾选跳转后自动抵扣EK
     * @param autoDeductConfig
     * @return
     */
    @SdkDeprecated
    default List<QFilter> getAutoDeductQFilter(DynamicObject autoDeductConfig) {
        // Same default as the recording hook: null rather than an empty filter list.
        return null;
    }

    /**
     * 预勾选接口新增发票要素返回参数
     * 
     * @return
     */
    @SdkDeprecated
    @Deprecated
    default List<String> getPreSelectedNewFileds() {
        // Unlike the filter hooks, this default returns a fresh empty ArrayList from
        // commons-compress Lists, so callers can iterate it without a null check.
        return Lists.newArrayList();
    }
}
