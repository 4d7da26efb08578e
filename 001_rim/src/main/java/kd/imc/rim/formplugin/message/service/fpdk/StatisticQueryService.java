/*
 * Gathers what the customer sees before confirming selection: the current statistics period and
 * that period's statistics table. Both come from the deduction service for the tax number and
 * organisation. Small-scale taxpayers are stopped first, and the period query must succeed before
 * the table is read. Either failure is returned with its own action name. The response puts the
 * period data's keys at the top level and the table under statistic.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * 报文获取勾选确认页面信息：当前统计周期和当期统计表，供客户确认勾选前查看
 */
public class StatisticQueryService extends AbstractFpdkService {

    public StatisticQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkSmallScaleTaxpayer(taxNo);
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        // A failed period query returns here, so the statistics table is never read for it.
        JSONObject taxPeriod = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(taxPeriod)) {
            return RimApiHelper.convertApiResult(taxPeriod, ResManager.loadKDString("查询当前统计周期", "StatisticQueryService_0", "imc-rim-formplugin", new Object[0]));
        }
        JSONObject statistic = deductService.getStatisticTable(reqObject);
        if (!ResultContant.isSuccess(statistic)) {
            return RimApiHelper.convertApiResult(statistic, ResManager.loadKDString("查询统计表", "StatisticQueryService_1", "imc-rim-formplugin", new Object[0]));
        }
        // The statistics status read from the tax side refreshes the cached status, as the
        // statistics-table query does.
        String tjbbStatus = getFiledKey(statistic, "createTjbbStatus");
        if (StringUtils.isNotBlank(tjbbStatus)) {
            DeductionUtils.setStatisticsStatusCahche(taxNo, tjbbStatus);
        }
        JSONObject data = new JSONObject();
        JSONObject periodData = taxPeriod.getJSONObject("data");
        if (periodData != null) {
            // Period fields go to the top level; a period key named statistic would be overwritten
            // by the table on the next line.
            data.putAll(periodData);
        }
        data.put("statistic", statistic.get("data"));
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }
}
