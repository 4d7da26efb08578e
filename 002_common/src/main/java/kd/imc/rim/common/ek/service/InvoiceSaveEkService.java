package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票保存EK
 */
@SdkDeprecated
public interface InvoiceSaveEkService {

    /**
     * 保存前增加ek
     * @param mainObject
     * @param detailObject
     * @param param
     */
    @SdkDeprecated
    default void beforeSave(DynamicObject mainObject, DynamicObject detailObject, JSONObject param) {
    }

    /**
     * 保存后增加ek
     * @param saveResult
     */
    @SdkDeprecated
    default void afterSave(InvoiceSaveResult saveResult) {
    }

    /**
     * 独立登票保存之后增加ek,来设置用户，集团
     * @param targetMap
     */
    @SdkDeprecated
    default void afterSetUserAndOrg(DynamicObject targetMap) {
    }

    /**
     * 费控保存ek
     * @param expenseInfo
     * @param addSerialList
     * @param delSerialList
     */
    @SdkDeprecated
    default void afterSaveExpense(Map<String, Object> expenseInfo, List<String> addSerialList, List<String> delSerialList) {
    }

    /**
     * 费控删除关联关系ek
     * @param expenseInfo
     * @param delSerialList
     */
    @SdkDeprecated
    default void afterDelExpense(Map<String, Object> expenseInfo, List<String> delSerialList) {
    }

    /**
     * 向费控回调凭证关联关系时执行ek
     * @param vouchId
     * @param vouchNo
     * @param resource
     * @param serialList
     */
    @SdkDeprecated
    default void afterSaveVoucher(String vouchId, String vouchNo, String resource, List<String> serialList) {
    }

    /**
     * 取消f7凭证时执行ek
     * @param vouchId
     * @param vouchNo
     * @param resource
     * @param serialList
     */
    @SdkDeprecated
    default void afterDeleteVoucher(String vouchId, String vouchNo, String resource, List<String> serialList) {
    }
}
