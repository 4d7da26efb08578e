/*
 * Applies for Lq batch downloads of input and output invoices, customs import payment certificates
 * and withholding certificates. replenishApplyLastData makes a catch-up application covering the
 * whole previous month for the first invoice type in the list. It applies only when the common
 * replenish check passes and getNotApplyAwsType does not already include that type.
 * applyInputOutDownInvoice builds a request whose api_type and date fields depend on the invoice
 * type and calls LqConvertUtil. It turns any failure into a result object and, on success, passes
 * the returned serial number through convertApplyResult and dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 乐企进销项发票申请
 */
public class LqInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputOutInvoiceApplyServiceImpl.class);
    @Override
    public void replenishApplyLastData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo) {
        // Only element 0 is used; any later types in the list are ignored. An empty list or a
        // blank first entry makes this a no-op.
        if(CollectionUtils.isEmpty(invoiceTypes)){
            return;
        }
        String awsInvoiceType=invoiceTypes.get(0);
        if(StringUtils.isBlank(awsInvoiceType)){
            return;
        }
        if(!checkCommonReplenishApply(dataType,taxNo)){
            LOGGER.info("rpa-下载类型非进项、销项全量,补偿开关未开启，或通道非乐企、rpa");
            return;
        }
        //日期判断可申请上个月的
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        // A configured down_date replaces the current date as the reference point. If it cannot be
        // parsed, the error is logged and the real current date is kept.
        String downDate=RimConfigUtils.getConfig("down_date");
        if(StringUtil.isNotEmpty(downDate)){
            try{
                dateNow=DateUtils.stringToDate(downDate);
            }catch (Exception exception){
                LOGGER.info("乐企-补偿下载-配置的日期格式有误: {}",downDate);
            }
        }
        cal.setTime(dateNow);
        // For a reference date of the 15th of March, firstDay is 1 March and behindMonth is 1
        // February. The range then runs from 1 February to the last day of February, as returned
        // by getLastDateOfMonthZero.
        Date firstDay= DateUtils.getFirstDateOfMonth(dateNow); // 本月1号 yyyy-MM-01 00:00:00
        Date behindMonth = DateUtils.addMonth(firstDay, -1); // 上个月 yyyy-MM-01 00:00:00
        // 产生上个月的申请记录
        Date startDate = DateUtils.getFirstDateOfMonth(behindMonth);//申请上个月数据
        Date endDate = DateUtils.getLastDateOfMonthZero(behindMonth);//申请上个月数据
        //检查是否存在上个月下载记录
        Set<String> notApplyAwsTypeSet= getNotApplyAwsType(dataType,taxNo,startDate,endDate,awsInvoiceType);
        // An empty set and a set without this type both lead to the same apply call. Only a set
        // that already contains the type skips it.
        if(!CollectionUtils.isEmpty(notApplyAwsTypeSet)){
            //存在重复数据,判断是否需要申请补偿
            if(!notApplyAwsTypeSet.contains(awsInvoiceType)){
                //申请发票接口
                applyInputOutDownInvoice(null,null,awsInvoiceType,dataType,orgId,taxNo,startDate,endDate);
            }else{
                LOGGER.info("乐企-补偿下载-存在重复数据，需要申请的票种为空");
            }
        }else{
            //申请发票接口
            applyInputOutDownInvoice(null,null,awsInvoiceType,dataType,orgId,taxNo,startDate,endDate);
        }
    }
    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject param = new JSONObject();
        LOGGER.info("applyInputOutDownInvoice invoiceType:{}",invoiceType);
        // The numeric type code chooses the request shape. Customs and withholding use tfrq date
        // fields, and every other type uses kprq fields plus fplx and sjlx.
        Long type = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
        param.put("nsrsbh", taxNo);
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
            param.put("tfrqq", DateUtils.format(begin,"yyyyMMdd"));
            param.put("tfrqz", DateUtils.format(end,"yyyyMMdd"));
            //缺省全部
            param.put("hgjkslx", "1");
            param.put("api_type", "PLHGJKSXZSQ");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {
            param.put("kjywrsbh", taxNo);
            param.put("tfrqq", DateUtils.format(begin,"yyyyMMdd"));
            param.put("tfrqz", DateUtils.format(end,"yyyyMMdd"));
            param.put("api_type", "PLZZSDKDJWSPZXZSQ");
        } else {
            //乐企发票类型
            String lqType=InvoiceDownloadConstant.getLqTypeByAwsType(invoiceType);
            param.put("kprqq", DateUtils.format(begin,"yyyyMMdd"));
            param.put("kprqz", DateUtils.format(end,"yyyyMMdd"));
            param.put("fplx", lqType);
            param.put("sjlx", dataType);
            param.put("api_type", "PLFPXZSQ");
        }
        JSONObject result;
        try {
            result = LqConvertUtil.invokeService(param);
        } catch (MsgException msgException) {
            result = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
            LOGGER.info("乐企进销项申请失败:{},{}", taxNo, result);
        } catch (Exception exception) {
            result = ResultContant.createJSONObject("0202", ResManager.loadKDString("进销项申请失败", "LqInputOutInvoiceApplyServiceImpl_0", "imc-rim-common"));
            LOGGER.error("乐企进销项申请失败:" + taxNo, exception);
        }
        LOGGER.info("乐企进销项申请结果:{},{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject dataInfo = result.getJSONObject("data");
            // A successful response without data is returned as is, and dealResult is not called.
            if (dataInfo != null) {
                // The serial number is read from data under the keys lsh and pclsh.
                String lsh = CommonUtils.getJsonValue(dataInfo, String.class, "lsh", "pclsh");
                // A missing serial number turns a successful call into a "0202" failure and
                // returns before convertApplyResult and dealResult.
                if (StringUtils.isEmpty(lsh)) {
                    LOGGER.info("乐企进销项申请失败:{},{}", taxNo, "流水号为空!");
                    result = ResultContant.createJSONObject("0202", ResManager.loadKDString("进销项申请失败", "LqInputOutInvoiceApplyServiceImpl_0", "imc-rim-common"));
                    return result;
                }
                //申请接口成功之后调用反馈下载发票
                result = convertApplyResult(lsh, dataType, InputInvoiceTypeEnum.getAwsType(type), begin, end);
                dealResult(result, initDynamicObject, logId, orgId, taxNo, invoiceType, null);
            }
        }
        return result;
    }
}
