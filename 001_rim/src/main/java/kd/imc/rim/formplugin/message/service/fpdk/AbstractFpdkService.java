/*
 * Base class for the deduction message services. newInstance maps a message type string to a
 * concrete subclass. doBusiness is the shared entry point: it validates taxNo, resolves orgId into
 * the parameter object, calls the subclass's getResult, and strips internal fields from the
 * returned data. The type field, passed in through subclass constructors, decides which fields are
 * stripped. The remaining helpers give subclasses a deduct service chosen by tax number, taskNo
 * and batchNo defaults, async query service selection, value checks, and taxpayer and
 * statistics-lock checks that throw MsgException.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.AsyncInvoiceDownQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public abstract class AbstractFpdkService {
    private static Log LOGGER = LogFactory.getLog(AbstractFpdkService.class);

    /**
     * Message type this instance serves; doBusiness reads it to decide which response fields to
     * remove.
     */
    protected String type;

    /** 报文免登录 */
    public static final String MSG_TAX_LOGIN = "taxLogin";
    /** 报文统计周期查询*/
    public static final String MSG_TAXPERIOD_QUERY = "taxperiodQuery";
    /** 报文切换统计周期 */
    public static final String MSG_TAXPERIOD_CHANGE = "taxperiodChange";
    /** 报文获取客户待操作数据 */
    public static final String MSG_STATISTIC_QUERY = "statisticQuery";
    /** 报文生成统计表*/
    public static final String MSG_STATISTIC_CREATE = "statisticCreate";
    /** 报文生成统计表结果查询 */
    public static final String MSG_STATISTIC_CREATE_QUERY = "statisticCreateQuery";
    /** 报文确认统计表*/
    public static final String MSG_STATISTIC_CONFIRM = "statisticConfirm";
    /** 报文确认统计表结果查询 */
    private static final String MSG_STATISTIC_CONFIRM_QUERY= "statisticConfirmQuery";
    /** 报文勾选发票*/
    public static final String MSG_INVOICE_SELECT = "invoiceSelect";
    /** 报文勾选发票结果查询*/
    public static final String MSG_SELECT_QUERY = "invoiceSelectQuery";
    /** 报文勾选发票存疑*/
    public static final String MSG_INVOICE_RECORDED = "invoiceRecorded";
    /** 报文勾选发票存疑结果查询 */
    public static final String MSG_INVOICE_RECORDED_QUERY = "invoiceRecordedQuery";
    /** 报文一键导出勾选发票 */
    public static final String MSG_INVOICE_DOWN = "invoiceDown";
    /** 报文一键导出勾选发票结果查询*/
    public static final String MSG_INVOICE_DOWN_QUERY = "invoiceDownQuery";

    /** 报文一键勾选发票 */
    public static final String MSG_INVOICE_READY_SELECT = "readySelect";
    /** 报文一键勾选发票确认 */
    public static final String MSG_INVOICE_READY_SELECT_CONFIRM = "readySelectConfirm";
    /** 报文一键勾选发票确认结果查询接口 */
    public static final String MSG_INVOICE_READY_SELECT_CONFIRM_QUERY = "readySelectConfirmQuery";


    /**
     * Every type constant declared above has a case. Any other string gives null, and a null type
     * throws NullPointerException from the switch.
     */
    public static AbstractFpdkService newInstance(String  type) {
        switch (type){
            //当前统计周期查询
            case MSG_TAXPERIOD_QUERY :
                return new DqtjcxService(type);
                //获取勾选确认页面信息
            case AbstractFpdkService.MSG_STATISTIC_QUERY :
                return new StatisticQueryService(type);
                //生成统计表
            case AbstractFpdkService.MSG_STATISTIC_CREATE :
                return new DktjbbService(type);
                //统计表确认
            case AbstractFpdkService.MSG_STATISTIC_CONFIRM :
                return new GxConfirmService(type);
                //勾选发票
            case AbstractFpdkService.MSG_INVOICE_SELECT :
                return new GxInvoiceService(type);
                //一键导出
            case AbstractFpdkService.MSG_INVOICE_DOWN :
                return new InvoiceTableDownService(type);
                //异步结果查询
            case MSG_SELECT_QUERY :
            case MSG_STATISTIC_CREATE_QUERY :
            case MSG_STATISTIC_CONFIRM_QUERY :
            case MSG_INVOICE_DOWN_QUERY:
            case MSG_INVOICE_READY_SELECT_CONFIRM_QUERY:
                 return new FpdkAsyncDeductQueryService(type);
            case MSG_TAX_LOGIN:
                return new TaxLoginService(type);
            case MSG_TAXPERIOD_CHANGE:
                return new ChangeTaxperiodService(type);
            case MSG_INVOICE_READY_SELECT:
                return new ReadySelectService(type);
            case MSG_INVOICE_READY_SELECT_CONFIRM:
                return new ReadySelectConfirmService(type);
            case MSG_INVOICE_RECORDED:
                return new RecordedInvoiceService(type);
            case MSG_INVOICE_RECORDED_QUERY:
                return new RecordedQueryService(type);
            default:
                return null;
        }

    }
    /**
     * Returns a failed ApiResult for input problems found here, while errors raised by subclasses
     * as MsgException propagate to the caller.
     */
    public ApiResult doBusiness(Object reqObject) {
        ApiResult result = null;
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("抵扣请求参数：" + json);

        if (StringUtils.isEmpty(json)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        JSONObject param = JSONObject.parseObject(json);
        if (ObjectUtils.isEmpty(param)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        String taxNo = param.getString("taxNo");

        if (StringUtils.isEmpty(taxNo)) {
            return ApiResult.fail(ResManager.loadKDString("税号不能为空", "AbstractFpdkService_7", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        } else if (taxNo.length() > 20) {
            return ApiResult.fail(ResManager.loadKDString("税号不合规,请检查", "AbstractFpdkService_8", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }
        // The org comes from orgNumber or taxNo, falling back to the request context, and is
        // stored as orgId in param so that getResult can read it.
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"),taxNo);
        if (orgId <= 0L) {
            orgId = RequestContext.get().getOrgId();
        }
        param.put("orgId", orgId);
        result = getResult(param);
        if(result != null) {
            if (result.getData() != null) {
                // Data is re-serialized with circular-reference detection off, so shared objects
                // are written in full instead of as references. It is then parsed into an editable
                // JSONObject copy, while non-object data such as an array is left untouched.
                String dataStr = JSON.toJSONString(result.getData(), SerializerFeature.DisableCircularReferenceDetect);
                Object object = JSON.parse(dataStr);
                if (object instanceof JSONObject) {
                    JSONObject data = ((JSONObject) object);
                    // batchNo is removed from every response.
                    data.remove("batchNo");//批次号不返回
                    // The five result-query types lose both taskNo and asyncFlag. Every other type
                    // keeps asyncFlag and keeps taskNo only when asyncFlag is "1", so that the
                    // caller can poll for the result later.
                    if (   MSG_SELECT_QUERY.equals(type)
                            || MSG_STATISTIC_CREATE_QUERY.equals(type)
                            || MSG_STATISTIC_CONFIRM_QUERY.equals(type)
                            || MSG_INVOICE_READY_SELECT_CONFIRM_QUERY.equals(type)
                            || MSG_INVOICE_DOWN_QUERY.equals(type)) { //查询接口不需要taskno
                        data.remove("taskNo");
                        data.remove("asyncFlag");
                    } else {
                        if (!"1".equals(data.getString("asyncFlag"))) { //同步的移除taskNo
                            data.remove("taskNo");
                        }
                    }
                    result.setData(data);
                }
            }
        }
        LOGGER.info("抵扣请求结果：{}", JSONObject.toJSONString(result));
        return result;
    }

    /**
     * The deduct implementation is chosen by the type derived from taxNo; a null or non-positive
     * orgId falls back to the request context's org.
     */
    protected DeductService getDeductService(String taxNo,Long orgId) {
        String dkType = DeductionConstant.getDkType(taxNo);
        if(orgId==null || orgId<1L){
            orgId = RequestContext.get().getOrgId();
        }
        return DeductServiceFactory.newInstanceForDeduct(dkType,orgId);
    }

    public abstract ApiResult getResult(JSONObject param);


    /**
     * Reads data.taskNo from an earlier result. A null result, empty data or empty taskNo yields a
     * fresh UUID.randomUUID instead.
     */
    protected String getTaskNo(JSONObject result) {
        return Optional.ofNullable(result).map(s->s.getJSONObject("data"))
                .filter(j->!ObjectUtils.isEmpty(j)).map(i->i.getString("taskNo"))
                .filter(StringUtils::isNotEmpty).orElseGet(UUID::randomUUID);
    }

    /**
     * Same lookup as getTaskNo for data.batchNo, falling back to a batch number generated from
     * taxNo.
     */
    protected String getBatchNo(JSONObject result,String taxNo) {
        return Optional.ofNullable(result).map(s->s.getJSONObject("data"))
                .filter(j->!ObjectUtils.isEmpty(j)).map(i->i.getString("batchNo"))
                .filter(StringUtils::isNotEmpty).orElseGet(()->UUID.getBatchNoByTaxNo(taxNo));
    }

    protected String getTjbbStatus(JSONObject result) {
      return getFiledKey(result,"tjbbStatus");
    }

    /**
     * Returns "" for a blank key, a missing or empty data object, or an empty value, so callers
     * can compare the result without null checks.
     */
    protected String getFiledKey(JSONObject result,String filedKey) {
        if(StringUtils.isBlank(filedKey)){
            return "";
        }
        return Optional.ofNullable(result).map(s->s.getJSONObject("data"))
                .filter(j->!ObjectUtils.isEmpty(j)).map(i->i.getString(filedKey))
                .filter(StringUtils::isNotEmpty).orElse("");
    }

    /**
     * readySelectConfirmQuery reuses the select-query implementation. Every other type, including
     * invoiceRecordedQuery, gives null.
     */
    protected AsyncDeductQueryService getAsyncDeductQueryService(String type) {
        switch (type) {
            //勾选统计异步
            case MSG_SELECT_QUERY:
            case MSG_INVOICE_READY_SELECT_CONFIRM_QUERY:
                return new AsyncSelectQueryServiceImpl();
            //生成统计表异步
            case MSG_STATISTIC_CREATE_QUERY:
                return new AsyncStatisticCreateQueryServiceImpl();
            //确认统计表异步
            case MSG_STATISTIC_CONFIRM_QUERY:
                return new AsyncStatisticConfirmQueryServiceImpl();
            //一键导出统计表异步
            case MSG_INVOICE_DOWN_QUERY:
                return new AsyncInvoiceDownQueryServiceImpl();

            default:
                return null;
        }
    }

    /**
     * With no list given, the only allowed values are "0" and "1".
     */
    protected void checkValue(String value, String paramName) {
        checkValue(value, paramName, new String[]{"0","1"});
    }

    protected void checkValue(String value, String paramName, String... valueList) {
        // Empty values pass, and an empty allowed list turns the check off. For example, "2"
        // checked against the default list throws a message that lists "0,1".
        if (StringUtils.isNotEmpty(value) && !ObjectUtils.isEmpty(valueList) && !Arrays.asList(valueList).contains(value)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("参数有误，%1$s的可选值为[%2$s]", "AbstractFpdkService_6", "imc-rim-formplugin", new Object[0]),
                    paramName, StringUtils.join(valueList, ",")));
        }
    }

    protected String getHandleStatus(String asyncFlag) {
        // asyncFlag "1" maps to status "3"; any other value, including null, maps to "1".
        return "1".equals(asyncFlag) ? "3" : "1";
    }

    /**
     * 根据税号查找所有的组织ID
     * @param taxNo 税号
     * @return 组织ID
     */
    protected List<Long> getAllOrgIdByTaxNo(String taxNo) {
        // Throws when the tax number has no linked org. Otherwise the orgId values are collected,
        // empty ones are skipped, and the rest are parsed to Long and deduplicated in their
        // first-seen order.
        List<Map<String, String>> orgList = TenantUtils.queryChildOrgList(taxNo);
        if (ObjectUtils.isEmpty(orgList)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("税号[%s]和组织关系不存在，请在发票云-基础资料-企业管理-企业信息中维护税号与组织的关系",
                    "AbstractFpdkService_5", "imc-rim-formplugin", new Object[0]), taxNo));
        }
        return orgList.stream()
                .map(s -> s.get("orgId"))
                .filter(StringUtils::isNotEmpty).map(Long::parseLong)
                .distinct().collect(Collectors.toList());

    }

    protected void checkSmallScaleTaxpayer(String taxNo) {
        // Small-scale taxpayers are refused deduction with SMALL_SCALE_TAXPAYER_DEDUCT.
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            throw new MsgException(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getCode(), ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
        }
    }
    
    protected void checkStatisticsStatus(String taxNo, Long orgId) {
        // Throws STATISTICS_STATUS_LOCKED when DeductionUtils reports the statistics status for
        // this tax number and org as true.
        if (DeductionUtils.checkStatisticsStatus(taxNo, orgId)) {
            throw new MsgException(ErrorType.STATISTICS_STATUS_LOCKED.getCode(), ErrorType.STATISTICS_STATUS_LOCKED.getName());
        }
    }


}
