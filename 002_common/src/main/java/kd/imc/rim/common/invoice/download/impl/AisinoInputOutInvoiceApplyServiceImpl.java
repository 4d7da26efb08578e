/*
 * Decides which invoice types get an input/output invoice application for a tax number, and
 * records applications for a single recent day or for history plus the current month.
 * applyCurrentData and applyInitHistoryData both funnel into applyInputOutDownInvoice. That method
 * makes no remote request: it builds a task number from the tax number and turns it into a result
 * through convertApplyResult. It then passes the result to dealResult. checkDownCustom works as a
 * filter chain, so any rejecting branch ends the check before the final deduction test.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 航信进销项申请服务实现
 *
 */
public class AisinoInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

	private static final Log LOGGER = LogFactory.getLog(AisinoInputOutInvoiceApplyServiceImpl.class);

	@Override
	public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId,
			String taxNo) {
		// 申请日期为配置天数之前的当天
		int days = InvoiceDownloadConstant.getPageSizeFromConfig(1, "aisino_inputout_days");
		// Steps back the configured number of days and truncates to midnight; with a configured
		// value of 1 this is yesterday at 00:00, and that same instant is used as both begin and
		// end so exactly one day is applied.
		Date firstDay = DateUtils.addDay(new Date(), -days);
		firstDay = DateUtils.getDayStart(firstDay);
		// 查询进销项申请日志
		Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "2",
				firstDay, firstDay);
		DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
		// When a log exists, the day is applied again only if the log's recorded end date is
		// before firstDay; an end date on or after firstDay means that day is already covered and
		// nothing is sent.
		if (logDynamicObject != null) {
			Date downEndDate = logDynamicObject.getDate("invoice_enddate");
			if (downEndDate.before(firstDay)) {
				applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay,
						firstDay);
			}
		} else {
			// 当没有进销项申请日志时，申请该日数据
			applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, firstDay);
		}
	}

	@Override
	public void applyInitHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId,
			String taxNo, List<Map<String, Date>> initDateList) {
		// A null or empty list does nothing at all, so the current-month range is also applied
		// only when there is history to apply first.
		if (!CollectionUtils.isEmpty(initDateList)) {
			// 先申请历史数据
			super.applyInitHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, initDateList);
			// 同时申请本月至当前的数据
			applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo,
					DateUtils.getFirstDateOfMonth(new Date()), new Date());
		}
	}

	@Override
	public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
			String dataType, Long orgId, String taxNo, Date begin, Date end) {
		// The task number is derived from the tax number and passed to convertApplyResult with the
		// type, data type and range; logId is null when called from applyCurrentData.
		String rwh = UUID.getBatchNoByTaxNo(taxNo);
		JSONObject resultJson = convertApplyResult(rwh, dataType, invoiceType, begin, end);
		dealResult(resultJson, initDynamicObject, logId, orgId, taxNo);
		return resultJson;
	}

	/**
	 * 判断是否是需要进行进销项申请的发票
	 */
	@Override
	public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
		// An empty type is rejected before the direction is even checked.
		if (StringUtils.isEmpty(invoiceType)) {
			return false;
		}
		// Only direction "1" proceeds; any other value, including null, is rejected.
		if (!"1".equals(inout)) {
			return false;
		}// 过滤掉增值税发票的固定类型
		else if (InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
			return false;
		}
		// 代扣代缴的发票类型
		else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
			return false;
		} // 航空电子发票
		else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)) {
			return false;
		} // 火车电子发票
		else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)) {
			return false;
		} // 机动车电子发票
		else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType().equals(invoiceType)) {
			return false;
		} // 二手车电子发票
		else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType().equals(invoiceType)) {
			return false;
		} else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)) {
			// Electronic ordinary and special invoices need the per-tax-number setting to be
			// exactly "1"; when it is, they still fall through to the deduction check below.
			String config = ImcConfigUtil.getValue("rim_hx_e_invoice", taxNo);
			if (!"1".equals(config)) {
				return false;
			}
		}
		
		// Every type that survives the filters is accepted only if its mapped invoice type is
		// deductible.
		Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
		return InputInvoiceTypeEnum.canDeduction(invoiceTypeLong);
	}

}
