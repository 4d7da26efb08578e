/*
 * Takes an uploaded zip or xml file of fully digital e-invoices and turns each xml into a flat
 * invoice JSON. It then either saves each invoice directly or verifies and saves it, returning an
 * errcode/description/data result. analysisAndCheckSave drives the flow: convertInvoice, helped by
 * getInvoiceElementInfo, putAirTrainEleInfo and putTaxRate, flattens each xml; ConvertFieldUtil
 * builds entities; then the no-check loop or invoiceCheck calls saveInvoice. For voucher-enabled
 * organisations, each saved invoice's xml is also stored as a voucher named by getXbrlName, and
 * the invoice records are re-saved. A given recognition listener is notified once, on both success
 * and failure.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.XbrlTypeConstant;
import kd.imc.rim.common.helper.ElectAccVoucherHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.extract.XmlUtil;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @description: 数电票入口服务
 */
public class EInvoiceZipXmlDealService {

	private static Log logger = LogFactory.getLog(EInvoiceZipXmlDealService.class);

	/**
	 * 解析并保存
	 * 
	 * @param fileUrl
	 *            文件路径
	 * @param fileName
	 *            文件名称
	 * @param orgId
	 *            组织ID
	 * @param businessParam
	 *            业务参数
	 * @param recognitionListener
	 *            识别监听类
	 * @return 发票信息
	 */
	public static JSONObject analysisAndCheckSave(String fileUrl, String fileName, Long orgId, JSONObject businessParam,
			IRecognitionListener recognitionListener) {
		// Rejects a missing path or name with code 0001 before any file service access.
		if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName)) {
			return ResultContant.createJSONObject("0001",
					ResManager.loadKDString("文件路径或文件名为空", "EInvoiceZipXmlDealService_0", "imc-rim-common"));
		}
		// Decided up front, but only used after all invoices are saved, to run the voucher step.
		boolean isVoucherOrg = ElectAccVoucherService.checkOrg(orgId);
		byte[] fileByte = null;
		if (businessParam != null) {
			// Bytes supplied by the caller are handed to the decoding call together with the
			// stored file's stream; fileByte is then overwritten with whatever that decoded stream
			// yields.
			fileByte = businessParam.getBytes("fileByte");
		}
		// Any exception thrown inside this block, including a save error rethrown by saveInvoice,
		// ends in the catch below and yields code 9999.
		try (InputStream inputStream = UrlServiceUtils
				.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl),
						fileByte)) {
			fileByte = FileUtils.getByte(inputStream);
			// The branch is chosen from the file name's extension, not its content. Any other
			// extension leaves invoiceArray empty and returns 0003.
			String type = FileUtils.getFileType(fileName);
			JSONObject result = new JSONObject();
			// zip可以遍历多个xml，传递多个发票
			JSONArray invoiceArray = new JSONArray();
			JSONObject xmlUrlMap = new JSONObject();
			if ("zip".equalsIgnoreCase(type)) {
				// Map values are xml texts taken from the archive; an archive with no xml entries
				// returns code 0002.
				Map<String, String> zipFileMap = ZipExtractUtil.extractFileForXml(fileByte);// 获取xml对象的结构化数据
				if (zipFileMap.isEmpty()) {
					return ResultContant.createJSONObject("0002",
							ResManager.loadKDString("解析zip压缩包为空", "EInvoiceZipXmlDealService_1", "imc-rim-common"));

				} else {
					for (Map.Entry<String, String> entry : zipFileMap.entrySet()) {
						String xmlStr = entry.getValue();
						if (StringUtils.isEmpty(xmlStr)) {
							continue;
						}
						// The xml text is re-encoded as UTF-8 before upload, so the stored file
						// may differ in encoding from the archive entry.
						try (ByteArrayInputStream xbrlStream = new ByteArrayInputStream(
								xmlStr.getBytes("utf-8"))) {
							// 1.保存原文件
							String xmlUrl = FileConvertUtils.upload(FileUtils.getByte(xbrlStream), "xml");
							// 读取发票信息
							JSONObject invoice = XmlUtil.xml2Json(xmlStr);
							// An xml without Header or EInvoiceData becomes an empty object, which
							// is still added to the array but has no invoiceNo and so no url
							// mapping.
							invoice = convertInvoice(invoice);
							String invoiceNo = invoice.getString("invoiceNo");
							if (StringUtils.isNotEmpty(invoiceNo)) {
								// Invoice numbers key the url map, so when two xml files carry the
								// same number, the later one's url wins for both.
								xmlUrlMap.put(invoiceNo, xmlUrl);
							}
							invoiceArray.add(invoice);
						}
					}
				}
			} else if ("xml".equalsIgnoreCase(type)) {
				if (fileByte != null) {
					try (ByteArrayInputStream xbrlStream = new ByteArrayInputStream(fileByte)) {
						// 1.保存原文件
						String xmlUrl = FileConvertUtils.upload(FileUtils.getByte(xbrlStream), "xml");
						// The file is uploaded before parsing, so an unparseable xml (null result)
						// is stored but contributes no invoice.
						JSONObject invoice = XmlUtil.readXml(fileByte);
						if (invoice != null) {
							invoice = convertInvoice(invoice);
							String invoiceNo = invoice.getString("invoiceNo");
							if (StringUtils.isNotEmpty(invoiceNo)) {
								xmlUrlMap.put(invoiceNo, xmlUrl);
							}
							invoiceArray.add(invoice);
						}
					}
				}
			}
			if (invoiceArray.isEmpty()) {
				return ResultContant.createJSONObject("0003",
						ResManager.loadKDString("数电票xml解析为空", "EInvoiceZipXmlDealService_2", "imc-rim-common"));
			}

			String itemsKey = "items";
			List entityList = Lists.newArrayList();
			// Converts the flat invoice JSONs into recognition entities, reading line items from
			// the items key set by getInvoiceElementInfo.
			ConvertFieldUtil.convertRecognitionEntity(entityList, invoiceArray, itemsKey);
			if (businessParam == null) {
				businessParam = new JSONObject();
			}
			// businessParam is merged into every invoice later with putAll, so the raw file bytes
			// are removed here to keep them out of each saved invoice.
			businessParam.put("fileName", fileName);
			if (businessParam.containsKey("fileByte")) {
				businessParam.remove("fileByte");
			}
			// 保存或校验保存
			JSONArray finalInfo = new JSONArray();
			JSONArray invoiceInfos = new JSONArray(entityList);
			// Verification is skipped only when notCheck is exactly "1"; an absent or other value
			// means verify.
			boolean isCheck = !"1".equals(businessParam.getString("notCheck"));
			if (!isCheck) {
				// 如果不验真,则保存时，将发票信息返回
				businessParam.put("errcode", "4999");
				businessParam.put("description", CheckContant.getCheckResultDesc("4999"));
				for (int i = 0; i < invoiceInfos.size(); i++) {
					JSONObject jsonObj = invoiceInfos.getJSONObject(i);
					jsonObj.put("xmlUrl", xmlUrlMap.get(jsonObj.getString("invoiceNo")));
					jsonObj.put("fileType", "xml");
					jsonObj.put("serialNo", UUID.randomUUID());
					jsonObj.put("snapshotUrl", "");
					// Merged last, so any businessParam key with the same name overrides xmlUrl,
					// serialNo, fileType or snapshotUrl set above.
					jsonObj.putAll(businessParam);
					// A failed save only records errorMsg on the invoice unless throwSaveError is
					// "1".
					saveInvoice(jsonObj, businessParam);
					finalInfo.add(jsonObj);
				}
			} else {
				// 验真保存
				finalInfo = invoiceCheck(entityList, xmlUrlMap, orgId, businessParam);
			}

			// 凭单应用
			if (isVoucherOrg) {
				// invoiceCheck returns null for an empty entity list, hence the null guard.
				if (Objects.nonNull(finalInfo) && finalInfo.size() > 0) {
					for (Object obj : finalInfo) {
						JSONObject finalInfoObj = (JSONObject) obj;
						String serialNo = finalInfoObj.getString("serialNo");
						// Invoices that the helper classifies as not saved get no voucher.
						boolean notSaveFlag = CommonUtils.isNotSaveInvoice(finalInfoObj);
						if (notSaveFlag)
							continue;
						String invoiceNo = finalInfoObj.getString("invoiceNo");
						String xmlUrl = xmlUrlMap.getString(invoiceNo);
						// The voucher file name needs invoiceDate in hyphenated or compact form,
						// plus the serialNo assigned during saving.
						String xbrlName = getXbrlName(finalInfoObj.getLong("invoiceType"),
								finalInfoObj.getString("invoiceDate"), serialNo);
						ElectAccVoucherService.saveVoucher(serialNo, xbrlName, xmlUrl,
								XbrlTypeConstant.E_INVOICE.getCode());

						// 保存凭单后，更新发票和未验真，保存关联关系
						String invoiceCode = finalInfoObj.getString("invoiceCode");
						// The main invoice row is looked up by code and number; the loadSingle
						// below reads its id directly.
						DynamicObject dal = ElectAccVoucherHelper.queryInvoiceMain(invoiceCode, invoiceNo);
						String invoiceType = finalInfoObj.getString("invoiceType");
						// A null type becomes the string "null" here; the save service factory
						// decides whether that yields an instance.
						InvoiceSaveService instance = InvoiceSaveService.newInstance(invoiceType + "");
						if (instance != null) {
							dal = BusinessDataServiceHelper.loadSingle(dal.get("id"), "rim_invoice");
							instance.setMainInvoiceInfo(dal);
							SaveServiceHelper.save(new DynamicObject[] { dal });
							String checkStatus = finalInfoObj.getString("checkStatus");
							// Only invoices not verified successfully have an unchecked record,
							// matched by the serialNo generated during saving.
							if (!"1".equals(checkStatus)) {// 验真失败，才有查询到未验真实体
								DynamicObject dbUncheck = QueryServiceHelper.queryOne("rim_invoice_uncheck", "id",
										new QFilter[] { new QFilter("serial_no", "=", finalInfoObj.getString("serialNo")) });
								if (dbUncheck != null) {
									dbUncheck = BusinessDataServiceHelper.loadSingle(dbUncheck.get("id"),
											"rim_invoice_uncheck");
									instance.setMainInvoiceInfo(dbUncheck);
									SaveServiceHelper.save(new DynamicObject[] { dbUncheck });
								}
							}

						}
					}
				}
			}
			result.put("errcode", "0000");
			result.put("description",
					ResManager.loadKDString("操作成功", "EInvoiceZipXmlDealService_3", "imc-rim-common"));
			result.put("data", finalInfo);
			// The listener always receives counts of 1 and 1 and the processed invoice array.
			RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, 1, 1, finalInfo);
			if (recognitionListener != null) {
				recognitionListener.handle(listener);
			}
			return result;
		} catch (Exception e) {
			// On failure the listener still runs, with an empty invoice array, before the error
			// result is built.
			RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, 1, 1,
					new JSONArray());
			if (recognitionListener != null) {
				recognitionListener.handle(listener);
			}
			logger.info("EInvoiceZipXmlDealService Exception：", e);
			// Business exceptions surface their own message; every other failure gets the generic
			// parse-failed text.
			if ((e instanceof MsgException || e instanceof KDBizException) && e.getMessage() != null) {
				return ResultContant.createJSONObject("9999", e.getMessage());
			}
			return ResultContant.createJSONObject("9999",
					ResManager.loadKDString("数电zip/xml解析失败", "EInvoiceZipXmlDealService_4", "imc-rim-common"));
		}
	}

	/**
	 * Builds the voucher xml name: ordinary electronic invoices get the einv_ord_issuer_ prefix,
	 * and any other type, including null, gets einv_spcl_issuer_. Hyphens are stripped from the
	 * date, giving prefix + compact date + "_" + serialNo + ".xml".
	 */
	private static String getXbrlName(Long invoiceType, String invoiceDate, String serialNo) {
		String prefix = "";
		invoiceDate = invoiceDate.replaceAll("-", "");
		if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			prefix = "einv_ord_issuer_";
		} else {
			prefix = "einv_spcl_issuer_";
		}
		return prefix + invoiceDate + '_' + serialNo + ".xml";
	}

	/**
	 * Saves one invoice through the collector service and writes any failure message onto the
	 * invoice itself, so callers still return it in their result array.
	 */
	private static void saveInvoice(JSONObject invoice, JSONObject businessParam) {
		// 保存发票
		try {
			InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
			invoiceCollectService.saveInvoice(invoice, null, null);
		} catch (Exception e) {
			String errorMsg = ResManager.loadKDString("发票数据保存异常，请联系管理员",
					"EInvoiceZipXmlDealService_5", "imc-rim-common");
			if (e instanceof MsgException) {
				errorMsg = ((MsgException) e).getErrorMsg();
			}
			invoice.put("errorMsg", errorMsg);
			// Only an explicit throwSaveError of "1" propagates the failure, which aborts the
			// whole file in analysisAndCheckSave.
			if ("1".equals(businessParam.getString("throwSaveError"))) {
				throw e;
			}
		}
	}

	/**
	 * Flattens one parsed xml into an invoice: the type comes from the header's VAT label code,
	 * the fields come from EInvoiceData, and type-specific blocks are merged on top.
	 */
	private static JSONObject convertInvoice(JSONObject invoice) {
		JSONObject header = invoice.getJSONObject("Header");
		JSONObject eInvoiceElement = invoice.getJSONObject("EInvoiceData");
		if (eInvoiceElement == null || header == null) {
			return new JSONObject();
		}
		String invoiceNo = header.getString("EIid");
		JSONObject inherentLabel = header.getJSONObject("InherentLabel");
		// Without an InherentLabel/GeneralOrSpecialVAT label, the invoice is treated as an
		// ordinary electronic invoice.
		Long defaultType = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
		if (inherentLabel != null) {
			JSONObject generalOrSpecialVAT = inherentLabel.getJSONObject("GeneralOrSpecialVAT");
			if (generalOrSpecialVAT != null) {
				String labelCode = generalOrSpecialVAT.getString("LabelCode");
				defaultType = InputInvoiceTypeEnum.getInvoiceTypeByFromXml(labelCode);
			}
		}

		// The parsed document is replaced by the flattened seller, buyer, basic and item fields;
		// Header is no longer needed after this point.
		invoice = getInvoiceElementInfo(eInvoiceElement);
		invoice.put("invoiceType", defaultType);

		if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(defaultType)
				|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(defaultType)) {
			putAirTrainEleInfo(invoice, eInvoiceElement, defaultType);
		} else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(defaultType)) {
			JSONObject specificInformation = eInvoiceElement.getJSONObject("SpecificInformation");
			if (specificInformation != null) {
				JSONObject motorVehicleSales = specificInformation.getJSONObject("MotorVehicleSales");
				if (motorVehicleSales != null) {
					// Motor vehicle fields are merged over the flattened fields, replacing any
					// with the same name.
					invoice.putAll(motorVehicleSales);
				}
			}
		} else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(defaultType)) {
			JSONObject specificInformation = eInvoiceElement.getJSONObject("SpecificInformation");
			if (specificInformation != null) {
				JSONObject usedCarSales = specificInformation.getJSONObject("UsedCarSales");
				if (usedCarSales != null) {
					invoice.putAll(usedCarSales);
				}
			}
		} 
		// Set last, so no merged block can overwrite the invoice number taken from the header
		// EIid.
		invoice.put("invoiceNo", invoiceNo);
		return invoice;
	}

	/**
	 * Adds air or train ticket fields from SpecificInformation, derives flags from marker texts,
	 * and fills taxRate from the item list.
	 */
	private static void putAirTrainEleInfo(JSONObject invoice, JSONObject eInvoiceElement, Long defaultType) {
		JSONObject specificInformation = eInvoiceElement.getJSONObject("SpecificInformation");
		if (specificInformation != null) {
			JSONObject transInfo;
			if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(defaultType)) {
				// 补充字段
				invoice.put("otherTotalTaxAmount", BigDecimal.ZERO);
				transInfo = specificInformation.getJSONObject("ItineraryReceiptOfE-TicketForAirTransportation");
				String markingOfDomesticOrInternational = transInfo.getString("MarkingOfDomesticOrInternational");
				// Exactly "国内" gives internationalFlag "1"; any other value, or none, gives "2".
				if ("国内".equals(markingOfDomesticOrInternational)) {
					invoice.put("internationalFlag", "1");
				} else {
					invoice.put("internationalFlag", "2");
				}
			} else {
				transInfo = specificInformation.getJSONObject("RailwayE-Ticket");
				String leftmarkArea = transInfo.getString("LeftmarkArea");
				// A left-margin mark of "退" marks the ticket as businessType "2"; everything else
				// is "1".
				if ("退".equals(leftmarkArea)) {
					invoice.put("businessType", "2");
				} else {
					invoice.put("businessType", "1");
				}

				// Joins the seller bank name with its account number, and the seller address with
				// its phone number, into the bank-name and phone fields.
				invoice.put("SellerBankName",
						invoice.getString("SellerBankName") + invoice.getString("SellerBankAccNum"));
				invoice.put("SellerTelNum", invoice.getString("SellerAddr") + invoice.getString("SellerTelNum"));
			}
			// Ticket fields are merged after the flags above, so same-named ticket fields take
			// precedence.
			invoice.putAll(transInfo);
			// 项目明细的税率
			putTaxRate(invoice, eInvoiceElement);
			JSONObject itineraryDetailInformation = transInfo.getJSONObject("ItineraryDetailInformation");
			// 转换成导入时的发票
			if (itineraryDetailInformation != null) {
				// Itinerary details are lifted one level up so they sit beside the other top-level
				// fields.
				invoice.putAll(itineraryDetailInformation);
			}
			// Replaces the Chinese issuing-status text with the code returned by the converter; a
			// missing value is passed as the string "null".
			invoice.put("IssuingStatus", TaxInvoiceConvertUtil.getInvoiceStateByCN(invoice.get("IssuingStatus") + ""));
		}
	}

	/**
	 * Copies the tax rate from the item list. With several items, the first item whose name
	 * contains "票价" and has a rate wins, and for air tickets its Amount becomes ticketPrice. A
	 * single item supplies its rate without any name check.
	 */
	private static void putTaxRate(JSONObject invoice, JSONObject eInvoiceData) {
		Object issuItemInformation = eInvoiceData.get("IssuItemInformation");
		if (issuItemInformation instanceof JSONArray) {
			JSONArray itemInfoArray = eInvoiceData.getJSONArray("IssuItemInformation");
			if (itemInfoArray == null || itemInfoArray.isEmpty()) {
				return;
			} else {
				for (int i = 0; i < itemInfoArray.size(); i++) {
					JSONObject itemInfo = itemInfoArray.getJSONObject(i);
					String taxRate = itemInfo.getString("TaxRate");
					String itemName = itemInfo.getString("ItemName");
					if (StringUtils.isNotEmpty(itemName) && itemName.contains("票价") && StringUtils.isNotEmpty(taxRate)) {
						invoice.put("taxRate", taxRate);
						if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode()
								.equals(invoice.getLong("invoiceType"))) {
							invoice.put("ticketPrice", itemInfo.getString("Amount"));
						}
						break;
					}
				}

			}
		} else if (issuItemInformation instanceof JSONObject) {
			JSONObject itemInfo = eInvoiceData.getJSONObject("IssuItemInformation");
			invoice.put("taxRate", itemInfo.getString("TaxRate"));
		}
	}

	/**
	 * Verifies each entity and saves it, returning one JSON per entity, including those that fail
	 * required-field checks and so are neither verified nor saved.
	 */
	private static JSONArray invoiceCheck(List entityList, JSONObject xmlUrlMap, Long orgId, JSONObject businessParam) {
		if (CollectionUtils.isEmpty(entityList)) {
			return null;
		}
		JSONArray result = new JSONArray();
		for (Object obj : entityList) {
			// Serialising and reparsing gives a mutable JSONObject copy of the entity for merging.
			String invoiceStr = JSONObject.toJSONString(obj);
			JSONObject invoice = JSON.parseObject(invoiceStr);
			// 必填项校验
			boolean flag = ConvertFieldUtil.checkNullValidate(invoice, obj.getClass());
			if (!flag) {
				result.add(invoice);
				continue;
			}
			CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(invoice);
			// The buyer tax number on the invoice, when present, replaces the organisation's tax
			// number for verification.
			String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
			if (StringUtils.isNotEmpty(invoice.getString("buyerTaxNo"))) {
				taxNo = invoice.getString("buyerTaxNo");
			}
			CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
			// Success needs both errcode 0000 and returned data; any other outcome gives
			// checkStatus "2" with the verifier's code and text.
			if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
				Object invoiceEntity = checkResult.getData();
				String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);

				if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoice.getLong("invoiceType"))
						|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
					JSONObject checkObj = JSON.parseObject(invoiceCheckStr);
					// For air and train tickets, only non-empty verified fields overlay the parsed
					// ones, so fields the verifier leaves blank keep their xml values.
					checkObj.keySet().removeIf(key -> StringUtils.isEmpty(checkObj.getString(key)));
					invoice.putAll(checkObj);
				} else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode()
						.equals(invoice.getLong("invoiceType"))) {
					// Used-car invoices take the verified data wholesale but keep the drawer
					// parsed from the xml.
					String drawer = invoice.getString("drawer");
					invoice = JSON.parseObject(invoiceCheckStr);
					invoice.put("drawer", drawer);
				} else {
					invoice = JSON.parseObject(invoiceCheckStr);
				}

				invoice.put("checkStatus", "1");
			} else {
				invoice.put("checkStatus", "2");
				invoice.put("errcode", checkResult.getErrcode());
				invoice.put("description", checkResult.getDescription());
			}
			invoice.put("serialNo", UUID.randomUUID());
			invoice.put("xmlUrl", xmlUrlMap.get(invoice.getString("invoiceNo")));
			invoice.put("snapshotUrl", "");
			invoice.put("fileType", "xml");
			// Caller parameters override the fields just set, as in the no-check branch.
			invoice.putAll(businessParam);
			Object invoiceDate = invoice.get("invoiceDate");
			// A date returned as epoch milliseconds is rewritten as yyyy-MM-dd in the JVM's
			// default time zone; string dates are left as they are.
			if (invoiceDate instanceof Long) {
				Date date = new Date((long) invoiceDate);

				// 格式化日期
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String dateString = formatter.format(date);
				invoice.put("invoiceDate", dateString);
			}

			saveInvoice(invoice, businessParam);
			result.add(invoice);
		}
		return result;
	}

	/**
	 * Merges seller, then buyer, then basic information into one flat object, so a later block
	 * wins on a shared key. IssuItemInformation is normalised into an items array, with a single
	 * item wrapped in a one-element array.
	 */
	private static JSONObject getInvoiceElementInfo(JSONObject eInvoiceElement) {
		JSONObject fullInfo = new JSONObject();
		JSONObject sellerInformation = eInvoiceElement.getJSONObject("SellerInformation");
		if (sellerInformation != null) {
			fullInfo.putAll(sellerInformation);
		}
		JSONObject buyerInfomation = eInvoiceElement.getJSONObject("BuyerInformation");
		if (buyerInfomation != null) {
			fullInfo.putAll(buyerInfomation);
		}
		JSONObject basicInformation = eInvoiceElement.getJSONObject("BasicInformation");
		if (basicInformation != null) {
			fullInfo.putAll(basicInformation);
		}
		Object issuItemInformation = eInvoiceElement.get("IssuItemInformation");
		
		if (issuItemInformation != null) {
			JSONArray items = new JSONArray();
			if (issuItemInformation instanceof JSONObject) {
				items.add(issuItemInformation);
			} else if (issuItemInformation instanceof JSONArray) {
				items = (JSONArray) issuItemInformation;
			}

			fullInfo.put("items", items);
		}
		return fullInfo;
	}

}
