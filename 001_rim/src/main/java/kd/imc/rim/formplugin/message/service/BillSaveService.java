/*
 * Turns an incoming bill-save request into an ExpenseDTO, saves it through ExpenseService, writes
 * an expense log, and pushes the saved bill onward through AbstractFpzsService. doBusiness reads
 * the bill header fields, the per-invoice amounts and an optional cover (image) record from the
 * JSON, and fills gaps from rim_config settings. When the caller sends needCoverNo "1", the image
 * number is looked up or created after the save. The DTO's cover list is then replaced with that
 * number, an image notification is sent, and the number is returned as the result data.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 报销单保存
 */
public class BillSaveService extends AbstractMessageServie {
	private static Log LOGGER = LogFactory.getLog(BillSaveService.class);

	@Override
	public ApiResult doBusiness(Object reqObject) {
		String json = SerializationUtils.toJsonString(reqObject);
		LOGGER.info("报销单保存接口请求参数：" + json);

		JSONObject jsonObj = JSONObject.parseObject(json);

		ExpenseDTO dto = new ExpenseDTO();
		dto.setExpenseId(jsonObj.getString("billId"));
		dto.setExpenseNum(jsonObj.getString("billNo"));
		dto.setResource(jsonObj.getString("resource"));
		// billType fills both the entity id and the expense type, so the two always hold the same
		// value for bills saved here.
		dto.setEntityId(jsonObj.getString("billType"));// 实体id
		dto.setExpenseType(jsonObj.getString("billType"));

		dto.setOriginalId(jsonObj.getString("originalId"));
		dto.setOriginalType(jsonObj.getString("originalType"));
		// A caller that gives an originalId but no originalType gets the bill type as its original
		// type.
		if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
			dto.setOriginalType(dto.getEntityId());
		}
		dto.setBussinSysUserId(jsonObj.getString("bussinSysUserId")); // 对接用户
		dto.setCreatorName(jsonObj.getString("userName")); // 用户名
		dto.setStatus(jsonObj.getString("status"));// 是否提交

		// When the request omits updateInvoiceOrg, the rim_config value bill_save_updateorg is
		// written back into the JSON so the check below sees it; only the exact string "1" turns
		// the flag on.
		if (StringUtils.isEmpty(jsonObj.getString("updateInvoiceOrg"))) {
			String saveUpdateOrg = ImcConfigUtil.getValue("rim_config", "bill_save_updateorg");
			jsonObj.put("updateInvoiceOrg", saveUpdateOrg);
		}
		boolean shouldUpdateOrg = StringUtils.equals(jsonObj.getString("updateInvoiceOrg"), "1");
		dto.setUpdateInvoiceOrg(shouldUpdateOrg);

		Long orgId = getOrgIdByNumber(jsonObj.getString("orgNumber"));
		dto.setOrgId(orgId);

		JSONArray array = jsonObj.getJSONArray("invoiceData");// 发票信息array
		// A missing or empty invoiceData becomes an empty array, so the loop runs zero times and
		// the DTO gets an empty list, not null. The array is also stored back into jsonObj, which
		// is later passed to setAttachList.
		if (CollectionUtils.isEmpty(array)) {
			array = new JSONArray(1);
			jsonObj.put("invoiceData", array);
		}
		List<ExpenseInvoiceDTO> list = new ArrayList<>(array.size());// 费用发票信息集合
		for (int i = 0; i < array.size(); i++) {
			JSONObject invoice = array.getJSONObject(i);
			ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
			invoiceDto.setSerialNo(invoice.getString("serialNo"));
			invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
			invoiceDto.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));
			invoiceDto.setDeductionFlag(invoice.getString("deductionFlag"));
			invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
			invoiceDto.setRemark(invoice.getString("remark"));
			invoiceDto.setEntryId(invoice.getString("entryId"));

			invoiceDto.setDeductionPurpose(invoice.getString("deductionPurpose"));

			// A useAmount that cannot be read as a BigDecimal is skipped silently, leaving the
			// expense amount unset instead of failing the whole save; an extInfo that is not a
			// JSON object is treated the same way.
			if (null != invoice.get("useAmount")) {
				try {
					invoiceDto.setExpenseAmount(invoice.getBigDecimal("useAmount"));
				} catch (Exception e) {
				}
			}
			try {
				invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));
			} catch (Exception e) {
			}

			list.add(invoiceDto);
		}
		dto.setInvoiceList(list);

		dto.setAttachList(jsonObj);
		// coverData may arrive as an array or as a single object; for an array only the first
		// element is used, and an empty array or any other type means no cover.
		Object coverData1 = jsonObj.get("coverData");
		JSONObject coverData = null;
		if (coverData1 instanceof JSONArray && ((JSONArray) coverData1).size() > 0) {
			coverData = ((JSONArray) coverData1).getJSONObject(0);
		} else if (coverData1 instanceof JSONObject) {
			coverData = (JSONObject) coverData1;
		}
		boolean hasCover = false;
		if (coverData != null) {
			List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
			ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
			expenseCoverDTO.setCoverNo(coverData.getString("coveNo"));
			expenseCoverDTO.setBase64(coverData.getString("base64"));
			// A cover counts only if it has a cover number (coveNo); a cover with only base64
			// still goes into the list but leaves hasCover false.
			hasCover = StringUtils.isNotEmpty(expenseCoverDTO.getCoverNo());
			String type = coverData.getString("coveType");
			// coveType "pdf" in any case, or "1", maps to file type 1; anything else, including
			// null, maps to 2.
			if (type != null && (type.equalsIgnoreCase("pdf") || "1".equals(type))) {
				expenseCoverDTO.setFileType(1);
			} else {
				expenseCoverDTO.setFileType(2);
			}

			coverList.add(expenseCoverDTO);
			dto.setCoverDTOList(coverList);

			// The raw cover payload is dropped from jsonObj and replaced by a short count message,
			// e.g. 封面数量1.
			jsonObj.remove("coverData");
			jsonObj.put("coverMsg", String.format(
					ResManager.loadKDString("封面数量%1$s",
							"BillSaveService_0",
							"imc-rim-formplugin",
							new Object[0]),
					coverList.size()));
		}
		// With setImageNo set to "1", a bill that has no cover list gets one cover whose number is
		// the bill number. If a cover without a number was already added above, the list is not
		// empty and is left as it is.
		if (!hasCover) {
			String setImageNo = ImcConfigUtil.getValue("rim_config", "setImageNo");// 单据未上传影像时，是否默认生成影像编号
			if ("1".equals(setImageNo)) {
				List<ExpenseCoverDTO> coverList = dto.getCoverDTOList();
				ExpenseCoverDTO expenseCoverDTO = null;
				if (coverList == null || coverList.isEmpty()) {
					coverList = new ArrayList<>(1);
					expenseCoverDTO = new ExpenseCoverDTO();
					expenseCoverDTO.setCoverNo(dto.getExpenseNum());
					coverList.add(expenseCoverDTO);
					dto.setCoverDTOList(coverList);
				}

			}
		}

		ExpenseService service = new ExpenseService();
		service.save(dto);

		// 保存日志
		InvoiceLog.insertExpenseLog("api保存单据", dto.getExpenseId(), dto.getExpenseNum(), json);

		ApiResult results = successResult();
		// 需要返回影像编号
		if (StringUtils.equals("1", jsonObj.getString("needCoverNo"))) {
			String imageNumber = InvoiceImageNotifyService.getImageNumber(dto.getExpenseType(), dto.getExpenseId());
			if (StringUtils.isBlank(imageNumber)) {
				// 生成影像编号
				imageNumber = InvoiceImageNotifyService.createImageNumber(dto.getExpenseId(), dto.getExpenseNum(),
						RequestContext.get().getUserId(), RequestContext.get().getOrgId() + "", dto.getExpenseType());
			}

			// Replaces any cover list from the request with a single entry of file type 1 that
			// holds the image number, so imageNotify and the response both see that number.
			if (StringUtils.isNotBlank(imageNumber)) {
				List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
				ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
				coverList.add(expenseCoverDTO);
				expenseCoverDTO.setCoverNo(imageNumber);
				expenseCoverDTO.setBase64("");
				expenseCoverDTO.setFileType(1);
				dto.setCoverDTOList(coverList);
			}

			InvoiceImageNotifyService.imageNotify(dto);

			JSONObject obj = new JSONObject();
			obj.put("coveNo", dto.getCoverDTOList().get(0).getCoverNo());
			results.setData(obj.toJSONString());
		}

		AbstractFpzsService.newInstance().pushBdsBySave(dto);
		return results;
	}
}
