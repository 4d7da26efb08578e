/*
 * Defines the verification contract plus default helpers that implementations wrap around a remote
 * check. getReultFormDb looks up a cached response in rim_check_result by invoice code, number and
 * check type. saveReultToDb replaces the row for that key with a fresh response. compareParam
 * confirms that a response matches the request on type-dependent fields. AwsCheckService calls
 * getReultFormDb first, goes to the remote service only when it returns null, and then saves the
 * fresh response.
 */
package kd.imc.rim.common.invoice.checknew;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public interface CheckService {

    /**
     * 发票查验
     * @param checkParam
     * @return
     */
    CheckResult checkInvoice(CheckParam checkParam);


    /**
     * 查验缓存中获取结果
     * @return 查验结果不存在的话返回null
     */
    default JSONObject getReultFormDb(CheckParam checkParam,String checkType){

        // A noCache request skips the lookup, so a caller that treats null as a miss will run a
        // fresh check.
        if(checkParam.isNoCache()){
            return null;
        }

        // Caching applies only for a positive cacheDate, counted in days; zero or a negative value
        // means every lookup misses.
        if(checkParam.getCacheDate()>0){

            // The cutoff is moved back from now by cacheDate days. For example, with cacheDate 3,
            // only rows checked within roughly the last three days qualify.
            Date lastDate = DateUtils.addDay(new Date(),0-checkParam.getCacheDate());

            QFilter filter1 = new QFilter("invoice_code", "=", checkParam.getInvoiceCode());
            QFilter filter2 = new QFilter("invoice_no", "=", checkParam.getInvoiceNo());
            QFilter filter4 = new QFilter("check_type", "=", checkType);


            QFilter filter3 = new QFilter("check_time", ">=" , lastDate);

            // saveReultToDb deletes earlier rows for the same code, number and type before
            // inserting, so normally a single row matches here.
            DynamicObject obj = QueryServiceHelper.queryOne("rim_check_result","check_result_tag", new QFilter[]{filter1,filter2,filter3,filter4});

            if(obj != null){
                String check_result_tag = obj.getString("check_result_tag");
                // A stored row with an empty tag counts as a miss rather than being parsed.
                if (!StringUtils.isEmpty(check_result_tag)) {
                    JSONObject result = JSONObject.parseObject(check_result_tag);
                    return result;
                }
            }

        }

        return null;

    }


    /**
     * 结果存入数据库
     */
    default void saveReultToDb(CheckParam checkParam,JSONObject result,String checkType){
        try {
            // A null result is never cached; the delete and insert run only for a non-null
            // response.
            if(result != null){
                // 删除原有数据
                QFilter filter1 = new QFilter("invoice_code", "=", checkParam.getInvoiceCode());
                QFilter filter2 = new QFilter("invoice_no", "=", checkParam.getInvoiceNo());
                QFilter filter4 = new QFilter("check_type", "=", checkType);
                //以发票代码、发票号码和查验方式删除
                DeleteServiceHelper.delete("rim_check_result", new QFilter[]{filter1,filter2,filter4});

                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_check_result");

                obj.set("invoice_code", checkParam.getInvoiceCode());
                obj.set("invoice_no", checkParam.getInvoiceNo());
                obj.set("check_type", checkType);
                obj.set("check_result_tag", result.toJSONString());
                // check_time is stamped at save time, so the cacheDate window in getReultFormDb is
                // measured from this moment.
                obj.set("check_time", new Date());
                obj.set("creater", RequestContext.get().getUserId());

                //保存
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }
        } catch (Exception e){
        }

    }

    /**
     * 比较发票参数，如果一致则返回成功
     * @param checkParam
     * @param checkResult
     * @return
     */
    default boolean compareParam(CheckParam checkParam ,CheckParam checkResult) {

        // Code, number and date are compared after trimming, so null, blank and whitespace-only
        // values all count as equal.
        if (!StringUtils.trimToEmpty(checkParam.getInvoiceCode()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceCode()))) {
            return false;
        }
        if (!StringUtils.trimToEmpty(checkParam.getInvoiceNo()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceNo()))) {
            return false;
        }
        if(!StringUtils.trimToEmpty(checkParam.getInvoiceDate()).equals(StringUtils.trimToEmpty(checkResult.getInvoiceDate()))) {
            return false;
        }

        // 普通发票和通行费电子发票 比较校验码尾6位
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(checkParam.getInvoiceType()) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(checkParam.getInvoiceType()) || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(checkParam.getInvoiceType()) || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(checkParam.getInvoiceType())) {
            String checkCode1 = StringUtils.trimToEmpty(checkParam.getCheckCode());
            String checkCode2 = StringUtils.trimToEmpty(checkResult.getCheckCode());
            // Only the last six characters count: for example, 12345678901234567890 and 567890
            // both reduce to 567890 and match. Codes of six characters or fewer are compared
            // whole.
            if (checkCode1.length() > 6) {
                checkCode1 = checkCode1.substring(checkCode1.length() - 6);
            }
            if (checkCode2.length() > 6) {
                checkCode2 = checkCode2.substring(checkCode2.length() - 6);
            }
            if (!checkCode1.equals(checkCode2)) {
                return false;
            }
        }else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(checkParam.getInvoiceType()) || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(checkParam.getInvoiceType()) || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(checkParam.getInvoiceType()) || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType())){
            //二手车、机动车和专票使用金额比较
            if (checkParam.getInvoiceMoney().compareTo(checkResult.getInvoiceMoney()) != 0) {
                // compareTo ignores scale, so 100.0 and 100.00 match; only a different value
                // rejects.
                return false;
            }
        }else if (InputInvoiceTypeEnum.isEleInvoice(checkParam.getInvoiceType())) {
            // 电子发票比较价税合计
            if (checkParam.getTotalAmount().compareTo(checkResult.getTotalAmount()) != 0) {
                return false;
            }
        }

        // Types that match none of the branches are accepted on code, number and date alone.
        return true;

    }

}
