/*
 * Turns uploaded invoice files into recognized invoice JSON, runs those results through invoice
 * checking, and links sale-list attachment pages to stored invoices. getFormFileEntity prepares a
 * FormFileEntity by PDF extraction, OFD parsing or per-page JPEG splitting for overseas
 * recognition. recognitionInvoiceFile then gives each page either its locally parsed data or the
 * configured remote recognition service, normalizes every result in supRecognitionInfo, and merges
 * multi-page overseas and customs documents. checkInvoiceByRecognitionInfo sends checkable results
 * to SimplyCheckService and layers check data over recognition data. bindAttachInvoice,
 * dealInvoiceAttachRelation and calcSaleListComplete persist rim_attach and rim_attach_relation
 * records and recompute the sale-list page total and completeness status stored on rim_invoice.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaReceipt;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionFactory;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The only instance state is invoiceCollectService, so instances hold nothing else between calls.
 * markSaleListInvoice, markSaleListByCheckResult, isSalePage and setFirstItemValue are static and
 * can be used without an instance.
 */
public class RecognitionCheckHelper {

	private static Log logger = LogFactory.getLog(RecognitionCheckHelper.class);

	// 识别服务实现
	private static final String awsRecognitionImpl = "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService";

	// 查验接口实现
	private static final String HANGXINCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService";

	/**
	 * Used only by recognitionInvoiceMix, to convert non-VAT results that passed the
	 * required-field check, which are the ones carrying a serialNo.
	 */
	private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();


	/**
	 * 识别
	 *
	 * @param fileEntity 文件
	 * @param extMap     扩展参数，含recogType识别类型
	 * @return 识别结果
	 * @throws Exception
	 */
	public List<JSONObject> recognitionInvoiceFile(FormFileEntity fileEntity, Map<String, Object> extMap) throws Exception {
		// Results accumulate here across all pages in page order. After the loop, multi-page
		// overseas invoices and customs forms with the same declaration number are merged in
		// place. The returned list can therefore be shorter than the number of recognized pages,
		// and merged entries end up after the unmerged ones.
		List<JSONObject> resultList = Lists.newArrayList();

		List<FormFileEntity> fileEntityList = fileEntity.getSubFileList();
		Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
		String overseaCutImage = configMap.get("oversea_cutimage");
		// When oversea_cutimage is "1" and recogType is "2", any sub-file list is set aside and
		// the whole file is recognized as one unit. The same setting later also skips
		// mergeOverseaInvoice.
		boolean overseaCutImageFlag = "1".equals(overseaCutImage) && "2".equals(extMap.get("recogType"));// 分割影像且境外发票
		// A file without sub-files is treated as a single page, so pageNo is 1 for it. For split
		// files, pageNo counts sub-files from 1 in list order.
		if (fileEntityList == null || fileEntityList.isEmpty() || overseaCutImageFlag) {
			fileEntityList = new ArrayList<>(1);
			fileEntityList.add(fileEntity);
		}
		int pageNo = 0;
		String recognitionImplStr = configMap.get("rimpl");

		// An empty rimpl setting means the AWS implementation. supRecognitionInfo applies
		// setOtherInfoByType only for non-AWS implementations.
		boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr) || awsRecognitionImpl.equals(recognitionImplStr);
		String cachhour = configMap.get("cache_hour");
		// Cache lifetime in hours handed to the recognition service. It defaults to 24 when
		// cache_hour is blank, and a negative configured value such as -3 is clamped to 0.
		int cacheHour = 24;
		if (!StringUtils.isEmpty(cachhour)) {
			cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
			if (cacheHour < 0) {
				cacheHour = 0;
			}
		}
		for (FormFileEntity entity : fileEntityList) {
			pageNo++;
			String fileName = entity.getFileName();
			// 根据url获得本地文件流
			try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(entity.getFileUrl()),entity.getFileByte())) {
				if (fileEntityList.isEmpty()) {
					fileEntity.setFileSize(fileInputStream.available());
				}
				// The bytes are read once and reused three ways: for the SHA-256 hash, for the
				// main recognition stream, and for a second stream when sale-list recognition is
				// configured. A consumed stream could not be replayed for these uses.
				byte[] streamByte = FileUtils.getByte(fileInputStream);
				String fileHash = FileConvertUtils.getSHA256(streamByte);
				long threadCount = 0;
				// exceptionDecr is true only between the increment and the decrement of the shared
				// recogThread counter, so the catch block decrements only while an increment is
				// still outstanding. countTimeOut is the 60 passed with both counter calls.
				boolean exceptionDecr = false;
				int countTimeOut = 60;
				try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(streamByte)) {

					RecognitionParam recognitionParam = new RecognitionParam(byteArrayInputStream, extMap);
					recognitionParam.setFileName(fileName);
					// The local URL and hash come from the parent entity, while setFileUrl below
					// uses this page's URL. When the parent has no hash, the hash of this page's
					// bytes is used instead.
					recognitionParam.setLocalUrl(fileEntity.getFileUrl());
					recognitionParam.setLocalHash(fileEntity.getFileHash());
					recognitionParam.setRecogConfigMap(configMap);
					if (StringUtils.isEmpty(recognitionParam.getLocalHash())) {
						recognitionParam.setLocalHash(fileHash);
					}
					recognitionParam.setFileUrl(entity.getFileUrl());
					// 设置文件页码信息
					recognitionParam.setPageNo(pageNo);
					recognitionParam.setCacheHour(cacheHour);
					if (extMap.get("recogType") != null) {
						recognitionParam.setRecogType(extMap.get("recogType").toString());
					}

					RecognitionResult recognitionResult = new RecognitionResult();

					JSONObject analysisInvoiceInfo = entity.getInvoiceInfo();
					boolean resultFlag = false;
					boolean isMore = false;

					// Locally parsed data from PDF or OFD extraction either holds an "invoice"
					// key, read as an array of several invoices, or is itself a single invoice.
					// getValidateFlag decides whether it is complete enough to skip the remote
					// service.
					if (analysisInvoiceInfo != null) {
						Object invoice = analysisInvoiceInfo.get("invoice");
						if (invoice == null) {
							invoice = analysisInvoiceInfo;
						} else {
							isMore = true;
						}
						resultFlag = getValidateFlag(invoice);
					}

					// Complete local data is converted into recognition entities, with "items" as
					// the line source, and marked with errcode "0000". It then passes the success
					// check below just like a remote result.
					if (resultFlag) {
						List<Object> entityList = Lists.newArrayList();
						JSONArray invoiceArray = new com.alibaba.fastjson.JSONArray();
						if (isMore) {
							invoiceArray.addAll(analysisInvoiceInfo.getJSONArray("invoice"));
						} else {
							invoiceArray.add(analysisInvoiceInfo);
						}
						String itemsKey = "items";
						ConvertFieldUtil.convertRecognitionEntity(entityList, invoiceArray, itemsKey, "item");
						recognitionResult.setErrcode("0000");
						recognitionResult.setData(entityList);
						logger.info("识别结果取pdf解析..");
					} else {
						exceptionDecr = true;
						// The counter is raised before the remote call and its returned value is
						// logged. If the remote call throws, or the entitlement check below
						// throws, exceptionDecr stays true and the catch block lowers the counter.
						threadCount = CacheHelper.inc("recogThread", countTimeOut);
						logger.info("识别线程数量{}", threadCount);
						recognitionResult = RecognitionFactory.getRecognitionService(recognitionImplStr).recognitionInvoice(recognitionParam);
						// For recogType "2", errcode "A0301" becomes a localized MsgException
						// saying the tax number lacks the document-recognition entitlement. This
						// replaces the generic failure message built below.
						if ("2".equals(extMap.get("recogType"))
								&& "A0301".equals(recognitionResult.getErrcode())) {
							throw new MsgException(
									ResManager.loadKDString("当前税号无文档智能取数服务权益，请联系销售处理",
											"AwsRecognitionService_1", "imc-rim-common"));
						}
						threadCount = CacheHelper.decr("recogThread", countTimeOut);
						exceptionDecr = false;
					}
					if (recognitionResult != null) {
						// Any errcode other than "0000" aborts the whole file with a message
						// holding the errcode and description. Pages already processed are
						// discarded as well, because the exception leaves the method.
						if (!"0000".equals(recognitionResult.getErrcode())) {
							StringBuilder sb = getMsgExceptionInfo(recognitionResult);
							throw new MsgException(sb.toString());
						}
						List<Object> recognitionDataList = recognitionResult.getData();
						String salelistposturl = configMap.get("salelistposturl");
						// Sale-list recognition runs only when salelistposturl is configured. It
						// may set pageNum on OtherInvoice objects in recognitionDataList before
						// supRecognitionInfo serializes them.
						if (!StringUtils.isEmpty(salelistposturl)) {   //  清单识别
							try (ByteArrayInputStream saleListByteArrayStream = new ByteArrayInputStream(streamByte);) {
								RecognitionParam saleListParam = new RecognitionParam(saleListByteArrayStream, extMap);
								saleListParam.setFileName(fileName);
								saleListParam.setRecogConfigMap(configMap);
								saleListRecognition(recognitionDataList, saleListParam);// 销货清单识别
							}

						}
						// 识别信息组装
						supRecognitionInfo(recognitionDataList, isAwsRecognition, fileHash, fileName, pageNo, resultList, configMap);
					}
				} catch (Throwable t) {
					// The threadCount > 0 guard skips the decrement when the increment reported a
					// non-positive count. The throwable is then logged and rethrown unchanged.
					if (exceptionDecr && threadCount > 0) {
						threadCount = CacheHelper.decr("recogThread", countTimeOut);
					}
					logger.error("ByteArrayInputStream error:", t);
					throw t;
				}
			}

		}

		// Overseas pages are merged only when images were not split per page.
		if (!"1".equals(overseaCutImage)) {// 分割影像-不合并境外清单发票
			mergeOverseaInvoice(resultList);
		}
		// Customs merging always runs, after overseas merging.
		mergeCustomInvoice(resultList);
		return resultList;
	}

	/**
	 * 同一报关单号-归为一组
	 **/
	private void mergeCustomInvoice(List<JSONObject> resultList) {
		// Only customs import forms (HGJKS) are considered, and nothing changes unless at least
		// two exist. Entries are grouped by customDeclarationNo, and entries lacking one share the
		// null key, which a HashMap allows. Each group collapses to one entry; the originals are
		// removed and the merged ones appended, so their relative order follows HashMap iteration.
		if (resultList.size() > 0) {
			List<JSONObject> customList = resultList.stream().filter(f -> InputInvoiceTypeEnum.HGJKS.getCode().equals(f.getLong("invoiceType"))).collect(Collectors.toList());
			if (customList.size() == 0 || customList.size() == 1) {
				return;
			} else {
				HashMap<String, JSONArray> groupCustom = Maps.newHashMap();
				for (JSONObject customInfo : customList) {
					String customDeclarationNo = customInfo.getString("customDeclarationNo");// 海关报关单号
					JSONArray array = new JSONArray();
					if (groupCustom.containsKey(customDeclarationNo)) {
						array = groupCustom.get(customDeclarationNo);
					}
					array.add(customInfo);
					groupCustom.put(customDeclarationNo, array);

				}

				// 合并
				if (!groupCustom.isEmpty()) {
					List<JSONObject> result = mergeCustomGroup(groupCustom);
					if (result.size() > 0) {
						resultList.removeAll(customList);
						resultList.addAll(result);
					}
				}
			}
		}

	}

	/**
	 * 同一报关单号,商品行【合并】
	 **/
	private List<JSONObject> mergeCustomGroup(HashMap<String, JSONArray> groupCustom) {
		// Each group becomes its last entry, with items replaced by the concatenation of every
		// entry's items in list order. For pages holding 3, 0 and 2 items, the kept entry ends
		// with 5. The last entry object is changed in place, not copied.
		List<JSONObject> mergeResult = Lists.newArrayList();
		if (groupCustom == null) {
			return mergeResult;
		}
		for (Map.Entry<String, JSONArray> entry : groupCustom.entrySet()) {
			JSONArray customArray = entry.getValue();
			if (customArray == null) {
				continue;
			}
			int size = customArray.size();
			JSONObject lastPageInfo = customArray.getJSONObject(size - 1);
			JSONArray items = new JSONArray();// 商品行
			for (int i = 0; i < size; i++) {
				JSONObject obj = customArray.getJSONObject(i);
				if (obj.getJSONArray("items") != null) {
					items.addAll(obj.getJSONArray("items"));
				}
			}
			lastPageInfo.put("items", items);
			mergeResult.add(lastPageInfo);
		}

		return mergeResult;
	}

	/**
	 * 多页境外发票【合并】
	 **/
	private void mergeOverseaInvoice(List<JSONObject> resultList) {
		// Blank invoice numbers are filled first so each page can be grouped. A blank takes the
		// most recent non-blank number before it, and leading blanks take the first non-blank
		// number in the list. For example, ["", "A", "", "B", ""] becomes [A, A, A, B, B]; if no
		// number is non-blank, every page gets "".
		if (resultList.size() > 0) {
			List<JSONObject> overSeaList = resultList.stream().filter(f -> InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(f.getLong("invoiceType")))
					.collect(Collectors.toList());
			if (overSeaList.size() == 0) {
				return;
			} else {
				List<String> noList = overSeaList.stream().filter(f -> StringUtils.isNotEmpty(f.getString("invoiceNo"))).map(m -> m.getString("invoiceNo")).collect(Collectors.toList());
				String invoiceNo = "";
				for (JSONObject overseaInvoice:overSeaList){
					String overseaNo = overseaInvoice.getString("invoiceNo");
					if(StringUtils.isEmpty(overseaNo)){
						if (StringUtils.isEmpty(invoiceNo) && noList.size() > 0) {
							invoiceNo = noList.get(0);
						}
						overseaInvoice.put("invoiceNo",invoiceNo);
					}else {
						invoiceNo = overseaNo;
					}
				}
				// findIndex returns the end index of each run of equal consecutive numbers. For
				// [A, A, A, B, B] it returns [2, 4], so the sublists cover indices 0 to 2 and 3 to
				// 4. Because the list is non-empty here, indexList always holds at least one
				// index.
				List<Integer> indexList = findIndex(overSeaList);
				if (!CollectionUtils.isEmpty(indexList)) {
					resultList.removeAll(overSeaList);
					List<List<JSONObject>> subOverseaList = Lists.newArrayList();// 存储多个组的列表
					int subIndex = 0;
					for (int i = 0; i < indexList.size(); i++) {
						// subList returns views of overSeaList. They stay usable because
						// overSeaList is never structurally changed afterwards; only resultList
						// is.
						subOverseaList.add(overSeaList.subList(subIndex, indexList.get(i) + 1));
						subIndex = indexList.get(i) + 1;
					}
					for (int i = 0; i < subOverseaList.size(); i++) {
						List<JSONObject> subOverseas = subOverseaList.get(i);
						JSONObject mergeResult = mergeSubOversea(subOverseas, "overSea");
						if (mergeResult != null) {
							// A merged entry gets a new serialNo only if it passes the
							// required-field check for OverSeaInvoice. An unknown currency then
							// clears serialNo to "", so the entry counts as not fully recognized.
							// A known currency replaces currencyName with the bd_currency name and
							// adds its id.
							boolean isPass = ConvertFieldUtil.checkNullValidate(mergeResult, OverSeaInvoice.class);
							if (isPass) {
								mergeResult.put("serialNo", UUID.randomUUID());
							}
							String currencyName = mergeResult.getString("currencyName");
							// 币种
							QFilter filter = new QFilter("number", "=", currencyName).or("name", "=", currencyName);
							// currencyName is matched against either the currency number or its
							// name.
							DynamicObject obj = QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[]{filter});
							if (obj == null) {
								mergeResult.put("serialNo", "");
							} else {
								mergeResult.put("currencyName", obj.getString("name"));
								mergeResult.put("currencyId", obj.get("id"));
							}
						}

						resultList.add(mergeResult);
					}
				}

			}
		}
	}

	/**
	 * 组内合并
	 **/
	private JSONObject mergeSubOversea(List<JSONObject> subOverseas, String docType) {
		// A one-page group is returned unchanged. For several pages, the last page becomes the
		// result: it collects all items, takes the first page's pageNo, and fills each
		// @OverseaMerge field that is null or empty. The value comes from the first page, or
		// failing that from the earliest middle page that has one. With four pages and a field
		// empty on pages 4, 1 and 2 but set on page 3, page 3's value is used.
		if (CollectionUtils.isEmpty(subOverseas) || subOverseas.size() == 0) {
			return null;
		} else {
			int size = subOverseas.size();
			if (size == 1) {
				return subOverseas.get(0);
			}
			JSONArray items = new JSONArray();// 商品行
			for (JSONObject subInfo : subOverseas) {
				if (subInfo.getJSONArray("items") != null) {
					items.addAll(subInfo.getJSONArray("items"));
				}
			}
			JSONObject lastObj = subOverseas.get(subOverseas.size() - 1);// 最后页
			JSONObject firstObj = subOverseas.get(0);// 首页
			lastObj.put("pageNo", firstObj.get("pageNo"));
			List<JSONObject> otherObj = Lists.newArrayList();// 中间页

			// Middle pages exist only for three or more pages. With two pages, a field missing on
			// both stays empty.
			if (subOverseas.size() > 2) {
				otherObj = subOverseas.subList(1, subOverseas.size() - 1);
			}

			List<String> fields = getMergeField(docType);
			if (fields.size() > 0) {
				for (String field : fields) {
					Object value = lastObj.get(field);
					if (value == null || StringUtils.isEmpty(value.toString())) {
						Object firstValue = firstObj.get(field);
						if (firstValue != null && StringUtils.isNotEmpty(firstValue.toString())) {
							lastObj.put(field, firstValue);
						} else if (otherObj.size() == 0) {
							continue;
						} else {
							for (JSONObject other : otherObj) {
								Object fieldVale = lastObj.get(field);
								if (fieldVale != null && StringUtils.isNotEmpty(fieldVale.toString())) {
									break;
								}
								Object otherValue = other.get(field);// 取中间页的值
								if (otherValue != null && StringUtils.isNotEmpty(otherValue.toString())) {
									lastObj.put(field, otherValue);// 合并到最后一页
								}
							}
						}
					}
				}
			}
			// Items are replaced only when at least one page had items; otherwise the last page
			// keeps its own items key.
			if (!items.isEmpty()) {
				lastObj.put("items", items);
			}

			return lastObj;
		}

	}


	/**
	 * 每个合并字段
	 **/
	private List<String> getMergeField(String docType) {
		// getDeclaredFields sees only fields declared directly on the chosen class, not inherited
		// ones. Any docType other than "overReceipt" uses OverSeaInvoice.
		Field[] fields = null;
		if ("overReceipt".equals(docType)) {
			fields = OverseaReceipt.class.getDeclaredFields();
		} else {
			fields = OverSeaInvoice.class.getDeclaredFields();
		}
		List<String> result = Lists.newArrayList();
		for (Field f : fields) {
			OverseaMerge fieldAnnotation = f.getDeclaredAnnotation(OverseaMerge.class);
			if (fieldAnnotation != null) {
				result.add(f.getName());
			}

		}
		return result;
	}

	/**
	 * invoiceNo找分组位置/末尾页
	 **/
	private static List<Integer> findIndex(List<JSONObject> overSeaList) {
		// Walks the list once, tracking the current run's number. Each change of number closes the
		// previous run at lastIndex, and the final run is closed after the loop. An empty list
		// yields an empty result, and a list of one yields [0]. Numbers are compared with equals
		// on the current element, so each entry must hold a non-null number; the filling step in
		// mergeOverseaInvoice provides that.
		List<Integer> indices = new ArrayList<>();
		if (overSeaList.size() == 0) {
			return indices;
		}
		String previousChar = overSeaList.get(0).getString("invoiceNo");
		int lastIndex = 0;
		for (int i = 1; i < overSeaList.size(); i++) {
			String invoiceNo = overSeaList.get(i).getString("invoiceNo");
			if (invoiceNo.equals(previousChar)) {
				lastIndex = i;
			} else {
				indices.add(lastIndex);
				previousChar = invoiceNo;
				lastIndex = i;
			}
		}
		indices.add(lastIndex);
		return indices;
	}

	/**
	 * 校验本地解析结果
	 **/
	private boolean getValidateFlag(Object analysisInvoiceInfo) {
		// A single JSONObject passes if getResultFlag does. An array passes only if every element
		// does, and an empty array is false. Any other type, including null, is false. The
		// fastjson JSONArray branch is tested before the ArrayList branch, which wraps each map in
		// a JSONObject.
		if (analysisInvoiceInfo == null) {
			return false;
		}
		boolean resultFlag = false;
		if (analysisInvoiceInfo instanceof JSONObject) {
			resultFlag = getResultFlag((JSONObject) analysisInvoiceInfo);
		} else if (analysisInvoiceInfo instanceof com.alibaba.fastjson.JSONArray) {
			com.alibaba.fastjson.JSONArray array = (com.alibaba.fastjson.JSONArray) analysisInvoiceInfo;
			for (int i = 0; i < array.size(); i++) {
				resultFlag = getResultFlag(array.getJSONObject(i));
				if (!resultFlag) {
					return false;
				}
			}
		} else if (analysisInvoiceInfo instanceof ArrayList) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) analysisInvoiceInfo;
			for (Map<String, Object> map : list) {
				resultFlag = getResultFlag(new JSONObject(map));
				if (!resultFlag) {
					return false;
				}
			}
		}
		return resultFlag;
	}

	// 单个解析参数校验
	private boolean getResultFlag(JSONObject invoice) {
		boolean resultFlag;
		// Electronic invoice types need a number, a total amount, and either an invoice date or an
		// issue date. All other types go through checkParamValidate.
		if (InputInvoiceTypeEnum.isEleInvoice(invoice.getLong("invoiceType"))) {// 电票
			resultFlag =  checkEleParamValidate(invoice);
		} else {
			resultFlag = checkParamValidate(invoice);
		}
		return resultFlag;
	}

	private boolean checkEleParamValidate(JSONObject invoice) {
		String invoiceNo = invoice.getString("invoiceNo");
		String totalAmount = invoice.getString("totalAmount");
		String invoiceDate = invoice.getString("invoiceDate");
		String issueDate = invoice.getString("issueDate");
		//发票号码、金额、（开票日期 || 开具日期）
		return StringUtils.isNotEmpty(invoiceNo)
				&& StringUtils.isNotEmpty(totalAmount)
				&& (StringUtils.isNotEmpty(invoiceDate)|| StringUtils.isNotEmpty(issueDate));
	}

	/**
	 * 参数校验
	 *
	 * @param invoice 发票信息
	 * @return 是否通过
	 */
	public boolean checkParamValidate(JSONObject invoice) {
		// Non-electronic types need a code, a number, the amount before tax and the invoice date.
		// The four types listed below also need a check code.
		String invoiceCode = invoice.getString("invoiceCode");
		String invoiceNo = invoice.getString("invoiceNo");
		String invoiceAmount = invoice.getString("invoiceAmount");
		String invoiceDate = invoice.getString("invoiceDate");
		//发票代码、号码、不含税金额、开票日期
		boolean validate = StringUtils.isNotEmpty(invoiceCode)
				&& StringUtils.isNotEmpty(invoiceNo)
				&& StringUtils.isNotEmpty(invoiceAmount)
				&& StringUtils.isNotEmpty(invoiceDate);

		Long invoiceType = invoice.getLong("invoiceType");
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {// 普票和过路过桥电票，需增加必录：校验码
			String checkCode = invoice.getString("checkCode");
			validate = validate && StringUtils.isNotEmpty(checkCode);
		}
		return validate;
	}

	/**
	 * 销货清单识别
	 *
	 * @param recognitionDataList 前面识别的结果
	 * @param recognitionParam    识别参数
	 */
	private void saleListRecognition(List<Object> recognitionDataList, RecognitionParam recognitionParam) {
		// Only OtherInvoice results that have both a code and a number and a title containing "清单"
		// trigger a sale-list request, one request per such result. A listing page whose code and
		// number equal the main invoice's supplies its pageNum; when several match, the last one
		// wins. Failures are logged and swallowed so the main recognition continues. The objects
		// are updated in place, and that is what carries the pageNum back to the caller.
		if (recognitionDataList == null) {
			return;
		}
		List<Object> resultList = Lists.newArrayList();
		recognitionDataList.stream().forEach(f -> {
			if (f instanceof OtherInvoice) {// 识别到的结果是其它发票，且有清单发票的关键词
				OtherInvoice otherInvoice = (OtherInvoice) f;
				String invoiceCode = otherInvoice.getInvoiceCode();
				String invoiceNo = otherInvoice.getInvoiceNo();
				boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
				boolean titleCheck = StringUtils.isNotEmpty(otherInvoice.getTitle()) && otherInvoice.getTitle().contains("清单");
				if (emptyCheck && titleCheck) {
					try {
						// 发起销货清单识别请求
						List<JSONObject> saleListRecognitionList = saleListPost(recognitionParam);
						for (JSONObject saleList : saleListRecognitionList) {
							String saleListCode = saleList.getString("invoiceCode");
							String saleListNo = saleList.getString("invoiceNo");
							String saleListPageNum = saleList.getString("pageNum");
							//清单页的发票代码、号码与主发票一致时更新pageNum
							if (invoiceCode.equals(saleListCode) && invoiceNo.equals(saleListNo)) {
								otherInvoice.setPageNum(saleListPageNum);
							}
						}
					} catch (Exception e) {
						logger.info("销货清单识别出错：", e);
					}
				}
			}
			resultList.add(f);
		});
	}

	/**
	 * 发起销货清单识别请求
	 *
	 * @param recognitionParam 识别参数
	 * @return 销货清单识别结果
	 */
	private List<JSONObject> saleListPost(RecognitionParam recognitionParam) throws Exception {
		// Data is returned only for a non-null result with errcode "0000", and only entries with
		// code, number and pageNum all present are kept. Anything else gives an empty list.
		RecognitionResult recognitionResult = RecognitionFactory.getSaleListRecognitionService().recognitionInvoice(recognitionParam);
		if (recognitionResult != null && "0000".equals(recognitionResult.getErrcode())) {
			List<JSONObject> data = recognitionResult.getData();
			return data.stream().filter(f -> {
				String invoiceCode = f.getString("invoiceCode");
				String invoiceNo = f.getString("invoiceNo");
				String pageNum = f.getString("pageNum");
				if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo) && StringUtils.isNotEmpty(pageNum)) {
					return true;
				} else {
					return false;
				}
			}).collect(Collectors.toList());
		}

		return Lists.newArrayList();
	}

	private StringBuilder getMsgExceptionInfo(RecognitionResult recognitionResult) {
		// Builds the localized failure text from the service's errcode and description;
		// recognitionInvoiceFile throws it as a MsgException.
		StringBuilder sb = new StringBuilder();
		String str = String.format(ResManager.loadKDString("识别失败，识别接口返回：【%1$s】%2$s", "RecognitionCheckHelper_1",
				"imc-rim-common"), recognitionResult.getErrcode(), recognitionResult.getDescription());
		sb.append(str);
		return sb;
	}

	private void supRecognitionInfo(List<Object> recognitionDataList, boolean isAwsRecognition, String fileHash, String fileName, int pageNo, List<JSONObject> resultList, Map<String, String> configMap) throws ParseException {
		// Normalizes each recognized object in a fixed order: amounts capped, types reclassified,
		// per-type dates and fields filled, then required-field validation decides whether the
		// entry keeps or gets a serialNo. A serialNo therefore marks an entry that passed
		// validation, and later steps such as recognitionInvoiceMix branch on it. Null objects,
		// and objects that serialize to null, are skipped.
		if (recognitionDataList == null || recognitionDataList.size() == 0) {
			return;
		}
		// other_must sets extra requirements for other invoices: "1" requires a number, "2"
		// requires both number and code, and the default "0" adds nothing.
		String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");// 其他发票必填
		for (Object object : recognitionDataList) {
			if (object == null) {
				continue;
			}
			String invoiceStr = JSONObject.toJSONString(object);
			JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
			if (recognitionInfo == null) {
				continue;
			}
			// Capping runs before validation, so an oversized amount is validated as 0. The
			// reclassifications run before the type-specific branches below, which read the
			// possibly changed invoiceType.
			setMaxAmount(recognitionInfo);
			dealElectric(recognitionInfo);// 增值税电票
			dealBlockChain(recognitionInfo);// 区块链电票
			dealTrainEle(recognitionInfo);

			boolean isPass = false;// 增加判空操作
			if (object.getClass() != null) {
				Long invoiceType = recognitionInfo.getLong("invoiceType");
				// For air tickets, a non-blank issueDate replaces invoiceDate when invoiceDate is
				// empty or the literal "OPEN"; the date is formatted as yyyy-MM-dd.
				if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {// 机票开票日期取识别结果的开具时间
					String invoiceDate = recognitionInfo.getString("invoiceDate");
					String issueDate = recognitionInfo.getString("issueDate");
					if (StringUtils.isNotBlank(issueDate)) {
						Date date = recognitionInfo.getDate("issueDate");
						if (StringUtils.isEmpty(invoiceDate) || "OPEN".equalsIgnoreCase(invoiceDate)) {
							recognitionInfo.put("invoiceDate", DateUtils.format(date, "yyyy-MM-dd"));
						}
					}
				}
				if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {// 机票行程单
					// Air itineraries default otherTotalTaxAmount to zero only when it is absent,
					// and copy flight details from the first item onto the invoice.
					recognitionInfo.putIfAbsent("otherTotalTaxAmount", BigDecimal.ZERO);
					JSONArray items = recognitionInfo.getJSONArray("items");
					if (items != null && items.size() > 0) {
						JSONObject firstItem = items.getJSONObject(0);
						setFirstItemValue(firstItem, recognitionInfo);
					}
				}
				// Required fields come from the recognized object's Java class, not from the
				// possibly reclassified invoiceType. Road and bridge invoices must also have
				// either a code or an exit.
				isPass = ConvertFieldUtil.checkNullValidate(recognitionInfo, object.getClass());// java类中不为空的字段为必填
				if (isPass && InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {// 过路过桥发票 发票代码、出口二选一
					String invoiceCode = recognitionInfo.getString("invoiceCode");
					String exit = recognitionInfo.getString("exit");
					if (StringUtils.isEmpty(invoiceCode) && StringUtils.isEmpty(exit)) {
						isPass = false;
					}
				}
				if (isPass && InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
					if ("1".equals(otherMust) && StringUtils.isEmpty(recognitionInfo.getString("invoiceNo"))) {// 其他发票 必填发票号码
						isPass = false;
					}
					if ("2".equals(otherMust) && (StringUtils.isEmpty(recognitionInfo.getString("invoiceNo")) ||
							StringUtils.isEmpty(recognitionInfo.getString("invoiceCode")))) {// 其他发票 必填发票号码和发票代码
						isPass = false;
					}
				}
			}
			// A failing entry loses any serialNo, including one set by dealElectric. A passing
			// entry keeps its existing serialNo or gets a new UUID.
			if (!isPass) {
				recognitionInfo.remove("serialNo");
			}
			if (isPass && StringUtils.isEmpty(recognitionInfo.getString("serialNo"))) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
			Long invoiceType = recognitionInfo.getLong("invoiceType");
			String currency_code = recognitionInfo.getString("currency_code");
			// Every entry gets currency derived from currency_code through
			// InvoiceConvertUtils.changeCurrency.
			recognitionInfo.put("currency", InvoiceConvertUtils.changeCurrency(currency_code));
			if (!isAwsRecognition) {// 非AWS识别服务
				setOtherInfoByType(invoiceType, recognitionInfo);
			}

			// Non-VAT types get checkStatus "1" and are converted by recognitionInvoiceMix.
			if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
				recognitionInfo.put("checkStatus", "1");
				recognitionInvoiceMix(recognitionInfo, invoiceType);
			}
			if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {// 标记销货清单发票
				markSaleListInvoice(recognitionInfo);
			}
			// Railway e-tickets copy taxAmount into totalTaxAmount as a string.
			if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
				recognitionInfo.put("totalTaxAmount", recognitionInfo.getString("taxAmount"));
			}
			recognitionInfo.put("fileHash", fileHash);
			// A pageNo already supplied by the recognition result is kept; otherwise the caller's
			// page counter is used.
			if (recognitionInfo.getString("pageNo") == null) {
				recognitionInfo.put("pageNo", pageNo);
			}
			recognitionInfo.put("fileName", fileName);

			resultList.add(recognitionInfo);
		}

	}

	public static void setFirstItemValue(JSONObject firstItem, JSONObject recognitionInfo) {
		// Copies totalTaxAmount from taxAmount. Then, for each listed item field that is non-null
		// on the first item, the invoice-level value is overwritten, with carrierDate reformatted
		// as yyyy-MM-dd. A null first item leaves everything unchanged, including totalTaxAmount.
		if(firstItem == null){
			return;
		}
		recognitionInfo.put("totalTaxAmount", recognitionInfo.get("taxAmount"));
		if (firstItem.getDate("carrierDate") != null) {
			recognitionInfo.put("carrierDate", DateUtils.format(firstItem.getDate("carrierDate"), "yyyy-MM-dd"));
		}
		if (firstItem.getString("flightNum") != null) {
			recognitionInfo.put("flightNum", firstItem.getString("flightNum"));
		}
		if (firstItem.getString("seatGrade") != null) {
			recognitionInfo.put("seatGrade", firstItem.getString("seatGrade"));
		}
		if (firstItem.getString("freeBaggageAllowance") != null) {
			recognitionInfo.put("freeBaggageAllowance", firstItem.getString("freeBaggageAllowance"));
		}
		if (firstItem.getString("airTime") != null) {
			recognitionInfo.put("airTime", firstItem.getString("airTime"));
		}
		if (firstItem.getString("carrier") != null) {
			recognitionInfo.put("carrier", firstItem.getString("carrier"));
		}
		if (firstItem.getString("fareBasis") != null) {
			recognitionInfo.put("fareBasis", firstItem.getString("fareBasis"));
		}
	}

	private void setMaxAmount(JSONObject recognitionInfo) {

		// Compares the absolute value, taken by stripping "-" from the text, against
		// FpzsConstant.sysMaxAmount, and replaces any BigDecimal field above it with zero. Values
		// of other types are left alone. Replacing the value of an existing key adds or removes no
		// entries in the map being iterated.
		Set<Map.Entry<String, Object>> entries = recognitionInfo.entrySet();
		for (Map.Entry<String, Object> object : entries) {
			Object valueObj = object.getValue();
			if (valueObj instanceof BigDecimal) {
				String valueObjStr = valueObj.toString().replace("-","");
				if (BigDecimalUtil.transDecimal(valueObjStr).compareTo(FpzsConstant.sysMaxAmount) > 0) {
					valueObj = BigDecimal.ZERO;
					logger.info("发票{} 超过系统金额最大值：{} 置为0", object.getKey(), FpzsConstant.sysMaxAmount);
					recognitionInfo.put(object.getKey(), valueObj);
				}
			}
		}
	}

	/**
	 * 区块链电票
	 *
	 * @param recognitionInfo 识别信息
	 **/
	private void dealBlockChain(JSONObject recognitionInfo) {
		// The check implementation is read from rim_recog_check/cimpl. Reclassification to
		// GENERAL_ELECTRON happens only when that setting names the Hangxin service and the code
		// and number identify a blockchain invoice, either general or Yunnan.
		String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
		boolean isHangxinCheck = HANGXINCHECKSERIVCESTR.equals(checkImplStr);
		boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(recognitionInfo.getString("invoiceCode"), recognitionInfo.getString("invoiceNo"));
		boolean isYunnanChainType = InvoiceConvertUtils.isYunNanBlockchain(recognitionInfo.getString("invoiceCode"), recognitionInfo.getString("invoiceNo"));
		if (isHangxinCheck && (isBlockChainType || isYunnanChainType)) {
			recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode());// 区块链电子发票统计为普票电子系列
		}
	}

	private void dealTrainEle(JSONObject recognitionInfo) {
		// Business type becomes "2" when the recognized text is "退", and "1" for anything else,
		// including a missing value. It runs on both recognition results and check results.
		Long invoiceType = BigDecimalUtil.transDecimal(recognitionInfo.get("invoiceType")).longValue();
		if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			String businessType = recognitionInfo.getString("businessType");
			if ("退".equals(businessType)) {
				recognitionInfo.put("businessType", "2");
			} else {
				recognitionInfo.put("businessType", "1");
			}
		}
	}

	// 标记销货清单发票（唯一明细为“详见清单”）
	public static void markSaleListInvoice(JSONObject recognitionInfo) {
		// Defaults to "0". It becomes "1" only when there is exactly one item and its goodsName
		// contains both "详见" and "清单".
		JSONArray items = recognitionInfo.getJSONArray("items");
		recognitionInfo.put("isSaleListInvoice", "0");
		if (items != null && items.size() == 1) {
			String goodsName = items.getJSONObject(0).getString("goodsName");
			if (StringUtils.isNotEmpty(goodsName) && goodsName.contains("详见") && goodsName.contains("清单")) {
				recognitionInfo.put("isSaleListInvoice", "1");
			}
		}
	}

	/**
	 * 20位号码、无发票代码的卷票识别为数电专票
	 *
	 * @param recognitionInfo 识别信息
	 */
	private void dealElectric(JSONObject recognitionInfo) {
		// A roll invoice with a 20-character number and no code is reclassified as
		// ELECTRIC_SPECIAL and gets a serialNo if it has none. supRecognitionInfo still removes
		// that serialNo when validation fails.
		String invoiceNo = recognitionInfo.getString("invoiceNo");
		String invoiceCode = recognitionInfo.getString("invoiceCode");
		Long invoiceType = recognitionInfo.getLong("invoiceType");
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20 && //电票
				InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				&& StringUtils.isEmpty(invoiceCode)) {//卷票且无发票代码
			recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
			String serialNo = recognitionInfo.getString("serialNo");
			if (StringUtils.isEmpty(serialNo)) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
		}

	}

	/**
	 * 根据文件URL和文件名获取文件
	 *
	 * @param url      文件地址
	 * @param fileName 文件名
	 * @return 文件实体
	 */
	public FormFileEntity getFormFileEntity(String url, String fileName, byte[] fileByte) throws IOException {

		// PDFs return the entity from ItextPdfUtils.extractpdf, so the entity built above is
		// discarded for them. OFDs get size and hash from ofdAnalysis, and keep the parsed data as
		// invoiceInfo only when success is "1"; that is what lets recognitionInvoiceFile skip the
		// remote service. Every other type only gets its file type.
		FormFileEntity fileEntity = new FormFileEntity(url, fileName);
		fileEntity.setFileByte(fileByte);
		if (FileUtils.checkFileType(fileName, "pdf")) {
			return ItextPdfUtils.extractpdf(url, fileName, fileByte);
		} else if (FileUtils.checkFileType(fileName, "ofd")) {
			JSONObject result = ofdAnalysis(url,fileByte);
			logger.info("ofd解析结果：{}", result);
			if (result != null) {
				fileEntity.setFileSize(BigDecimalUtil.transDecimal(result.getString("fileSize")).intValue());
				fileEntity.setFileHash(result.getString("fileHash"));
				if ("1".equals(result.get("success"))) {
					fileEntity.setInvoiceInfo(result);
				}
			}
			fileEntity.setFileType("ofd");
			fileEntity.setSignatureFlag(Boolean.TRUE);

		} else {
			fileEntity.setFileType(FileUtils.getFileType(fileName, url));
		}

		return fileEntity;
	}


	private JSONObject ofdAnalysis(String fileUrl,byte[] fileByte) {
		// Returns an empty object when no bytes are read, only hash and size when the OFD holds no
		// invoice, and the full invoice plus success "1" otherwise. Exceptions are logged and
		// leave whatever was filled so far. The invoice's invoiceType is converted from the AWS
		// type-code string to this module's type code.
		JSONObject returnresult = new JSONObject();
		try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl),fileByte)) {
			byte[] streamByte = FileUtils.getByte(fileInputStream);
			if (streamByte == null) {
				return returnresult;
			}
			String fileHash = FileConvertUtils.getSHA256(streamByte);
			returnresult.put("fileHash", fileHash);
			returnresult.put("fileSize", streamByte.length);
			JSONObject result = OfdReadUtils.readData(streamByte);
			Object invoice = result.get("invoice");
			if (invoice == null) {
				return returnresult;
			}
			result = JSON.parseObject(JSON.toJSONString(invoice));
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(result.get("invoiceType") + "");
			returnresult.putAll(result);
			returnresult.put("invoiceType", invoiceType);
			returnresult.put("fileSize", streamByte.length);
			returnresult.put("success", "1");

		} catch (Exception e) {
			logger.info("ofdAnalysis exception :{}", e);
		}

		return returnresult;
	}


	public Map<String, Object> getRecognitionCheckExtMap(JSONObject businessParam) {
		// The organization defaults to the request context's org and is replaced by
		// businessParam.org_id when present. The tax number is looked up for that organization,
		// and eid is the current user id.
		Map<String, Object> extMap = Maps.newHashMap();
		Long orgId = RequestContext.get().getOrgId();
		if (businessParam != null) {
			if (businessParam.getLong("org_id") != null) {
				orgId = businessParam.getLong("org_id");
			}
			extMap.put("recogType", businessParam.getString("recogType"));
		}
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		extMap.put("eid", RequestContext.get().getUserId());
		extMap.put("orgId", orgId);
		extMap.put("taxNo", taxNo);
		return extMap;
	}


	/**
	 * 识别结果查验
	 *
	 * @param recognitionResultList 识别结果
	 * @param extMap                扩展参数
	 * @return 查验结果
	 */
	public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> recognitionResultList, Map<String, Object> extMap) {
		// Returns null, not an empty list, for null or empty input. Types that need no check pass
		// through unchanged. Entries for which no CheckParam can be built are dropped from the
		// result entirely.
		if (recognitionResultList == null || recognitionResultList.size() == 0) {
			return null;
		}

		List<JSONObject> checkResultList = Lists.newArrayList();

		for (JSONObject invoiceInfo : recognitionResultList) {
			JSONObject result = invoiceInfo;
			Long invoiceType = invoiceInfo.getLong("invoiceType");
			if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
				checkResultList.add(result);
				continue;
			}

			CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(invoiceInfo);
			if (checkParam == null) {
				continue;
			}
			try {
				Long orgId = (Long) extMap.get("orgId");
				// The buyer tax number is used for the check when it is a known tenant tax number;
				// otherwise the organization's tax number from extMap is used.
				String taxNo = getTaxNo(invoiceInfo, extMap);
				logger.info("check-taxNo:{}", taxNo);
				checkParam.setHaveFile(Boolean.TRUE);
				CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
				// Success requires errcode "0000" and non-null data. The check data is serialized
				// to JSON and given the recognition-only fields by putRecognitionInfo.
				if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
					Object invoiceEntity = checkResult.getData();
					String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
					JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);

					invoiceCheckInfo = putRecognitionInfo(invoiceCheckInfo, invoiceInfo);

					dealTrainEle(invoiceCheckInfo);
					// For air itineraries and railway e-tickets whose result is not leqi, check
					// data is layered onto recognition data instead of replacing it. Items are
					// merged position by position, and only when both lists have the same length.
					if (!checkResult.isLeqi() && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType))) {
						JSONArray recognitionItem = invoiceInfo.getJSONArray("items");//用查验接口返回的明细补充识别的明细
						JSONArray checkItem = invoiceCheckInfo.getJSONArray("items");
						if (recognitionItem != null && checkItem != null && checkItem.size() == recognitionItem.size()) {
							for (int i = 0; i < recognitionItem.size(); i++) {
								recognitionItem.getJSONObject(i).putAll(checkItem.getJSONObject(i));
							}
						}

						JSONObject finalInvoiceCheckInfo = invoiceCheckInfo;
						if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {// 查验结果为空的字段保留识别结果
							// Empty check fields are dropped so that putAll keeps the recognized
							// values. The exceptions are purchaserUnifiedSocialCreditCode and
							// buyerTaxNo, plus gpOrderNo for air itineraries, whose empty check
							// values still overwrite the recognized ones.
							finalInvoiceCheckInfo.keySet().removeIf(key -> !"purchaserUnifiedSocialCreditCode".equals(key)
									&& !"buyerTaxNo".equals(key)
									&& !"gpOrderNo".equals(key)
									&& StringUtils.isEmpty(finalInvoiceCheckInfo.getString(key)));
						} else {
							finalInvoiceCheckInfo.keySet().removeIf(key -> !"purchaserUnifiedSocialCreditCode".equals(key)
									&& !"buyerTaxNo".equals(key)
									&& StringUtils.isEmpty(finalInvoiceCheckInfo.getString(key)));
						}

						// The recognition entry itself is changed. For railway e-tickets it is
						// returned as the result; air itineraries first pass through
						// mixAirEleData.
						invoiceInfo.putAll(finalInvoiceCheckInfo);
						invoiceInfo.put("items", recognitionItem);

						if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
							invoiceCheckInfo = mixAirEleData(invoiceInfo);
						} else {
							invoiceCheckInfo = invoiceInfo;
						}
					}
					result = invoiceCheckInfo;


					// When extMap has originalStateDefault "1", ordinary electronic, toll
					// electronic and special electronic invoices are marked originalState "1".
					// bindAttachInvoice skips entries with that mark.
					String originalStateDefault = (String) extMap.get("originalStateDefault");
					boolean typeFlag = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) ||
							InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType);
					if ("1".equals(originalStateDefault) && typeFlag) {
						result.put("originalState", "1");
					}
				} else {
					// A failed check keeps the recognition entry, marked checkStatus "2" with the
					// check's errcode and description.
					result = invoiceInfo;
					result.put("checkStatus", "2");
					result.put("errcode", checkResult.getErrcode());
					result.put("description", checkResult.getDescription());
				}
			} catch (Exception e) {
				logger.info("查验步骤报错：", e);
				// On an exception, checkStatus "2" is set on whichever object result points to at
				// that moment, and the entry is still added.
				result.put("checkStatus", "2");
			}
			checkResultList.add(result);
		}
		return checkResultList;
	}

	private String getTaxNo(JSONObject invoiceInfo, Map<String, Object> extMap) {
		logger.info("getTaxNo-buyerTaxNo:{}, extMap:{}", invoiceInfo.getString("buyerTaxNo"), extMap);
		// A non-null result from getTaxInfo is what makes the buyer tax number acceptable.
		String buyerTaxNo = invoiceInfo.getString("buyerTaxNo");
		if (StringUtils.isNotEmpty(buyerTaxNo)) {
			Map<String, String> taxInfo = TenantUtils.getTaxInfo(buyerTaxNo);
			if (taxInfo != null) {
				return buyerTaxNo;
			}
		}
		return (String) extMap.get("taxNo");
	}

	private JSONObject mixAirEleData(JSONObject invoiceInfo) {
		if (invoiceInfo == null) {
			return new JSONObject();
		}
		// Sets totalTaxAmount from taxAmount. An issueDate stored as an Integer in yyyyMMdd form
		// is parsed into a Date and written to both invoiceDate and issueDate; a parse failure
		// leaves both as they were.
		invoiceInfo.put("totalTaxAmount", invoiceInfo.get("taxAmount"));
		Object issueDate = invoiceInfo.get("issueDate");
		if (issueDate instanceof Integer) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				Date date = sdf.parse(String.valueOf(issueDate));
				invoiceInfo.put("invoiceDate", date);
				invoiceInfo.put("issueDate", date);
			} catch (ParseException e) {

			}
		}

		return invoiceInfo;

	}

	// 查验结果-标记销货清单发票（商品条数大于8）
	public static void markSaleListByCheckResult(JSONObject invoiceCheckInfo) {
		// More than eight items marks the check result as a sale-list invoice and computes its
		// page total. Eight or fewer items leave the mark at "0".
		invoiceCheckInfo.put("isSaleListInvoice", "0");
		JSONArray items = invoiceCheckInfo.getJSONArray("items");
		if (items != null && items.size() > 8) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			putSaleListSum(invoiceCheckInfo);
		}
	}


	/**
	 * 查验结果-添加识别的信息
	 *
	 * @param invoiceCheckInfo 查验结果
	 * @param recognitionInfo  识别信息
	 * @return 查验结果
	 */
	private JSONObject putRecognitionInfo(JSONObject invoiceCheckInfo, JSONObject recognitionInfo) {
		// Electronic special and ordinary invoices are first compared field by field against
		// recognition. The recognition-only fields are then copied, overwriting same-named check
		// fields, even with nulls.
		Long invoiceType = recognitionInfo.getLong("invoiceType");
		if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			compareRecognitionCheck(invoiceCheckInfo, recognitionInfo);
		}
		invoiceCheckInfo.put("continuousNo", recognitionInfo.get("continuousNo"));
		invoiceCheckInfo.put("currency", recognitionInfo.get("currency"));

		invoiceCheckInfo.put("barcode", recognitionInfo.get("barcode"));
		invoiceCheckInfo.put("qrcode", recognitionInfo.get("qrcode"));
		invoiceCheckInfo.put("companySeal", recognitionInfo.get("companySeal"));
		invoiceCheckInfo.put("region", recognitionInfo.get("region"));
		invoiceCheckInfo.put("rotationAngle", recognitionInfo.get("rotationAngle"));
		invoiceCheckInfo.put("pixel", recognitionInfo.get("pixel"));

		invoiceCheckInfo.put("pageNo", recognitionInfo.get("pageNo"));
		invoiceCheckInfo.put("fileName", recognitionInfo.get("fileName"));
		String checkStatus = invoiceCheckInfo.getString("checkStatus");
		String recognitionSaleList = recognitionInfo.getString("isSaleListInvoice");
		String checkSaleList = invoiceCheckInfo.getString("isSaleListInvoice");
		// The sale-list mark is set if either recognition or check set it. The page total is
		// computed here only when the check result does not already carry the mark.
		if ("1".equals(recognitionSaleList) || "1".equals(checkSaleList)) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			if (!"1".equals(checkSaleList)) {//识别为清单，查验不为清单，需计算清单页数
				putSaleListSum(invoiceCheckInfo);
			}
		}

		// A check result without checkStatus counts as passed ("1").
		if (StringUtils.isEmpty(checkStatus)) {
			invoiceCheckInfo.put("checkStatus", "1");
			checkStatus = "1";
		}

		// This overrides the companySeal value copied from recognition above.
		if ((InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType))
				&& "1".equals(checkStatus) && "1".equals(invoiceCheckInfo.getString("proxyMark"))) {
			//proxyMark为1的纸质发票查验通过时默认有印章
			invoiceCheckInfo.put("companySeal", "1");
		}

		return invoiceCheckInfo;
	}

	private void compareRecognitionCheck(JSONObject invoiceCheckInfo, JSONObject recognitionInfo) {
		// Only keys present in the check result are compared. Keys containing "Amount" are
		// compared as decimals, so 100.0 and 100.00 match; all others are compared as strings
		// after VerifyService.trimSpecialSymbols. Only differing fields listed in
		// eInvoiceCompareFields are reported, as their labels joined by commas in that map's
		// order, with the trailing comma cut.
		JSONObject differences = new JSONObject();
		invoiceCheckInfo.forEach((key, value) -> {
			Object otherValue = recognitionInfo.get(key);
			if (key.contains("Amount")) {
				boolean decimalCompare = BigDecimalUtil.transDecimal(otherValue + "").compareTo(BigDecimalUtil.transDecimal(value + "")) == 0;
				if (!decimalCompare) {
					differences.put(key, otherValue);
				}
			} else if (!StringUtils.equals(VerifyService.trimSpecialSymbols(value), VerifyService.trimSpecialSymbols(otherValue))) {
				differences.put(key, otherValue);
			}
		});
		if (!differences.isEmpty()) {
			StringBuilder compareResult = new StringBuilder();
			Map<String, String> fieldMap = InputInvoiceConstant.eInvoiceCompareFields();
			for (Map.Entry<String, String> field : fieldMap.entrySet()) {
				if (differences.containsKey(field.getKey())) {
					compareResult.append(field.getValue()).append(",");
				}
			}
			if (StringUtils.isNotEmpty(compareResult.toString())) {
				invoiceCheckInfo.put("compareResult", compareResult.substring(0, compareResult.length() - 1));
			}
		}
	}


	/**
	 * 计算清单总页数：优先取附件记录的总页码，否则按每页25条明细估算
	 */
	private static void putSaleListSum(JSONObject invoiceInfo) {

		// Looks up rim_attach records whose attach_no is "code_no" and takes the first non-zero
		// page_sum. Without one, the total is estimated as ceil(items / 25) with a minimum of 1:
		// 30 items give 2, 25 give 1, and 0 give 1.
		int pageSum = 0;
		String attachNo = invoiceInfo.getString("invoiceCode") + "_" + invoiceInfo.getString("invoiceNo");
		QFilter qFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields, new QFilter[]{qFilter});
		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachInfo : attachCollect) {
				if (attachInfo.getInt("page_sum") != 0) {
					pageSum = attachInfo.getInt("page_sum");
					break;
				}
			}
		}

		JSONArray items = invoiceInfo.getJSONArray("items");
		if (pageSum == 0) {
			double itemsNum = items.size();
			double sum = Math.ceil(itemsNum / 25.0);
			invoiceInfo.put("salelistSum", (int) sum == 0 ? 1 : (int) sum);
		} else {
			invoiceInfo.put("salelistSum", pageSum);
		}

	}


	private void setOtherInfoByType(Long invoiceType, JSONObject recognitionInfo) {
		// When continuousNo is missing but both confirmation values exist, it is set to "0" if the
		// code and number match their confirmations, and "1" otherwise.
		String continuousNo = recognitionInfo.getString("continuousNo");
		String numberConfirm = recognitionInfo.getString("numberConfirm");
		String codeConfirm = recognitionInfo.getString("codeConfirm");
		if (StringUtils.isEmpty(continuousNo) && StringUtils.isNotEmpty(numberConfirm) && StringUtils.isNotEmpty(codeConfirm)) {
			String invoiceCode = recognitionInfo.getString("invoiceCode");
			String invoiceNo = recognitionInfo.getString("invoiceNo");
			boolean isCodeEquals = codeConfirm.equals(invoiceCode);
			boolean isNoEquals = numberConfirm.equals(invoiceNo);
			recognitionInfo.put("continuousNo", "0");
			if (!isCodeEquals || !isNoEquals) {// 代码或号码与确认值不一致
				recognitionInfo.put("continuousNo", "1");
			}
		}

		// For taxis, when the total equals the fare (missing values counted as zero) and a
		// surcharge exists, the surcharge is added. Fare 20, total 20 and surcharge 1 give a total
		// of 21.
		if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			BigDecimal surcharge = recognitionInfo.getBigDecimal("surcharge");
			BigDecimal totalAmount = recognitionInfo.getBigDecimal("totalAmount") == null ? BigDecimal.ZERO : recognitionInfo.getBigDecimal("totalAmount");
			BigDecimal fare = recognitionInfo.getBigDecimal("fare") == null ? BigDecimal.ZERO : recognitionInfo.getBigDecimal("fare");
			boolean isEquals = totalAmount.compareTo(fare) == 0;
			if (isEquals && surcharge != null) {
				recognitionInfo.put("totalAmount", totalAmount.add(surcharge));
			}
		}
	}

	private void recognitionInvoiceMix(JSONObject recognitionInfo, Long invoiceType) {

		// Entries that passed validation, and so have a serialNo, go through
		// InvoiceCollectService.convertUnVatInvoice. All others only get the
		// recognition-to-template field renames below.
		if (StringUtils.isNotEmpty(recognitionInfo.getString("serialNo"))) {
			invoiceCollectService.convertUnVatInvoice(recognitionInfo, false);
		} else {

			convertFalseField(invoiceType, recognitionInfo);
		}
	}

	private void convertFalseField(Long invoiceType, JSONObject recognitionInfo) {
		// 识别字段转换为模板字段
		if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			// Only railway and air invoices have renames; other types are left untouched.
			recognitionInfo.put("printingSequenceNo", recognitionInfo.getString("sequenceNo"));
			recognitionInfo.put("seat", recognitionInfo.getString("seatGrade"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));

		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			recognitionInfo.put("electronicTicketNum", recognitionInfo.getString("eticketNo"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
			recognitionInfo.put("otherTotalTaxAmount", recognitionInfo.getString("otherAmount"));
		}
	}


	/**
	 * 绑定影像文件列表
	 *
	 * @param targetArray   清单文件数组
	 * @param businessParam 业务参数
	 */
	public JSONArray bindAttachInvoice(com.alibaba.fastjson.JSONArray targetArray, JSONObject businessParam) {
		// With an empty type map every lookup yields null, so every entry is treated as a
		// sale-list candidate.
		return bindAttachInvoice(targetArray, businessParam, new HashMap<String, Long>(0));
	}

	public JSONArray bindAttachInvoice(com.alibaba.fastjson.JSONArray targetArray, JSONObject businessParam, Map<String, Long> invoiceTypeMap) {
		com.alibaba.fastjson.JSONArray attachArray = new com.alibaba.fastjson.JSONArray();
		if (targetArray.size() == 0) {
			return attachArray;
		}

		// An entry is processed when it is not marked originalState "1" and its type, looked up by
		// trimmed code plus number, is absent or a sale-list type. The attachment is then saved
		// and described in the returned JSON. When a VAT invoice with the same code and number
		// exists, the attachment is linked to it and a non-zero page_sum updates its salelist_sum.
		// Each entry must carry pageNo, because it is unboxed into an int.
		targetArray.stream().forEach(i -> {
			JSONObject invoiceInfo = (JSONObject) i;
			int pageNo = invoiceInfo.getInteger("pageNo");
			boolean originalCheck = "1".equals(invoiceInfo.getString("originalState"));
			String invoiceCode = invoiceInfo.getString("invoiceCode");
			String invoiceNo = invoiceInfo.getString("invoiceNo");

			// 只提取：增值税发票：普票/专票/纸票/卷票和其他销货清单
			Long invoiceType = invoiceTypeMap.get(StringUtils.trimToEmpty(invoiceCode) + StringUtils.trimToEmpty(invoiceNo));
			boolean salerInvoiceType = invoiceType == null || InvoiceConvertUtils.isSaleListInvoiceType(invoiceType);// 判断销货清单
			if (!originalCheck && salerInvoiceType) {
				DynamicObject attachObject = getAttachDynamicObject(invoiceInfo, businessParam);
				DynamicObject attachSaveObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attachObject})[0];

				JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));

				attachInfo.put("invoiceCode", invoiceCode);
				attachInfo.put("invoiceNo", invoiceNo);
				// 销货清单附件类型
				DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(AttachConstant.ATTACH_LIST_CATEGORY_ID, "bdm_attach_type");
				attachInfo.put("simplify_name", attachTypeObj.getString("simplify_name"));
				attachInfo.put("attach_category_grid", attachTypeObj.getString("name"));

				// serialNo is the MD5 hex of the attachment id string.
				attachInfo.put("serialNo", MD5.md5Hex(attachObject.get("id").toString()));
				attachInfo.put("pageNo", pageNo);

				long attachId = (Long) attachSaveObject.getPkValue();

				// 查找对应的增值税发票
				QFilter codeFilter = new QFilter("invoice_code", "=", invoiceCode);
				QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
				Long[] vatTypes = InputInvoiceTypeEnum.getVatTypes();
				QFilter typeFilter = new QFilter("invoice_type", "in", vatTypes);

				String mainFields = MetadataUtil.getFields("rim_invoice");
				DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields, new QFilter[]{codeFilter, noFilter, typeFilter});
				if (invoiceObject != null) {
					attachInfo.put("isVat", "1");// 是否增值税
					DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachId, invoiceObject.getString("serial_no"));
					if (attachRelationObject != null) {
						SaveServiceHelper.save(new DynamicObject[]{attachRelationObject});
					}
					// 回写清单总页数
					int page_sum = attachInfo.getInteger("page_sum");
					if (page_sum != 0) {
						invoiceObject.set("salelist_sum", page_sum);
						SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
					}
				}

				attachArray.add(attachInfo);
			}
		});

		return attachArray;
	}

	private DynamicObject getAttachRelationDynamicObject(long attachId, String serialNo) {
		// Returns null when the attachment already has any relation, so no duplicate link is made.
		// Otherwise a relation of type 3 links the attachment to the invoice serialNo and reuses
		// the expense_id of an existing relation for that serialNo.
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id", new QFilter[]{new QFilter("attach_id", "=", String.valueOf(attachId))});
		if (collect.size() > 0) {
			return null;
		}
		// 创建rim_attach_relation动态对象
		DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
		relationObject.set("attach_id", attachId);
		relationObject.set("relation_type", 3);
		relationObject.set("relation_id", serialNo);//绑定发票serialNo
		DynamicObject expenseObject = BusinessDataServiceHelper.loadSingle("rim_attach_relation", "expense_id", new QFilter[]{new QFilter("relation_id", "=", serialNo)});
		if (expenseObject != null) {
			relationObject.set("expense_id", expenseObject.getString("expense_id"));
		}
		return relationObject;
	}


	/**
	 * 创建附件动态对象
	 *
	 * @param invoiceInfo   发票信息
	 * @param businessParam 业务参数
	 * @return 附件对象
	 */
	private DynamicObject getAttachDynamicObject(JSONObject invoiceInfo, JSONObject businessParam) {
		// The attach_no is "code_no". An existing rim_attach with the same attach_no, sale-list
		// category and file hash is reused. The exception is fileType "1", which always creates a
		// new record with create_time set.
		Long userId = Long.valueOf(RequestContext.get().getUserId());

		//组装附件号
		StringBuilder attachNoSb = new StringBuilder();
		attachNoSb.append(invoiceInfo.getString("invoiceCode")).append('_');
		attachNoSb.append(invoiceInfo.getString("invoiceNo"));
		String attachNo = attachNoSb.toString();

		QFilter filter1 = new QFilter("attach_no", "=", attachNo);
		QFilter filter2 = new QFilter("attach_category", "=", AttachConstant.ATTACH_LIST_CATEGORY_ID);
		QFilter filter3 = new QFilter("attach_hash_value", "=", invoiceInfo.getString("fileHash"));
		DynamicObject idObject = QueryServiceHelper.queryOne("rim_attach", "id", new QFilter[]{filter1, filter2, filter3});
		DynamicObject attachObject = null;
		//附件未保存过或fileType为1时新增附件
		boolean pdfFlag = ("1".equals(invoiceInfo.getString("fileType")));
		if (idObject == null || pdfFlag) {
			attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
			attachObject.set("create_time", new Date());
		} else {
			attachObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_attach");
		}

		attachObject.set("update_time", new Date());
		attachObject.set("user", userId);
		if (businessParam != null) {
			attachObject.set("rim_user", businessParam.get("rim_user"));
		}

		attachObject.set("attach_no", attachNo);
		attachObject.set("attach_url", invoiceInfo.getString("snapshotUrl"));

		String subFileName = invoiceInfo.getString("subFileName");
		// A sub-file name takes precedence and fixes attach_type to "2". The extension is the text
		// after the last dot, and a name without a dot yields the whole name.
		if (StringUtils.isNotEmpty(subFileName)) {// 设置附件类型
			attachObject.set("attach_type", "2");
			attachObject.set("attach_name", subFileName);// 附件名
			String fileExtension = subFileName.substring(subFileName.lastIndexOf('.') + 1);
			attachObject.set("file_extension", fileExtension);
		} else {
			attachObject.set("attach_type", invoiceInfo.getString("fileType"));
			attachObject.set("attach_name", invoiceInfo.getString("fileName"));// 附件名
			String fileExtension = invoiceInfo.getString("fileName").substring(invoiceInfo.getString("fileName").lastIndexOf('.') + 1);
			attachObject.set("file_extension", fileExtension);

		}
		attachObject.set("attach_category", AttachConstant.ATTACH_LIST_CATEGORY_ID);

		attachObject.set("original_name", invoiceInfo.getString("fileName"));
		attachObject.set("snapshot_url", invoiceInfo.getString("snapshotUrl"));
		attachObject.set("icon_url", invoiceInfo.getString("snapshotUrl"));
		attachObject.set("attach_hash_value", invoiceInfo.getString("fileHash"));

		//pageNum格式如：“共3页第1页”
		String pageNum = invoiceInfo.getString("pageNum");
		// Parses "共N页第M页". For "共3页第1页": spaces are removed, subStr drops the last character, and
		// 共 is at 0, 页 at 2 and 第 at 3. page_sum is target[0..2) minus its first character, "3",
		// and page_no is target[3..5) minus its first character, "1". Any parsing failure is
		// logged and leaves both fields unset.
		if (StringUtils.isNotEmpty(pageNum)) {
			try {
				String target = pageNum.replaceAll(" ", "");
				String subStr = target.substring(0, target.length() - 1);
				int index = subStr.indexOf('共');
				int index2 = subStr.indexOf('页');
				int index3 = subStr.indexOf('第');

				String pageSum = target.substring(index, index2).substring(1);
				String pageNo = target.substring(index3, subStr.length()).substring(1);
				attachObject.set("page_sum", Integer.valueOf(pageSum));
				attachObject.set("page_no", Integer.valueOf(pageNo));
			} catch (Exception e) {
				logger.info("截取总页码失败：", e);
			}
		}
		return attachObject;
	}

	/**
	 * 获取操作结果集中的含有清单的文件数组
	 *
	 * @param finalResult 结果集
	 */
	public com.alibaba.fastjson.JSONArray getTargetArray(com.alibaba.fastjson.JSONArray finalResult) {
		// Keeps only the entries isSalePage accepts, in their original order.
		return finalResult.stream().filter(f -> {
			JSONObject invoiceInfo = (JSONObject) f;
			return isSalePage(invoiceInfo);
		}).collect(Collectors.toCollection(com.alibaba.fastjson.JSONArray::new));
	}

	public static boolean isSalePage(JSONObject invoiceInfo) {
		// A sale-list page is an other invoice with both code and number and a title containing
		// "清单" or "明细". saleListRecognition looks only for "清单".
		String invoiceCode = invoiceInfo.getString("invoiceCode");
		String invoiceNo = invoiceInfo.getString("invoiceNo");
		boolean typeCheck = InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceInfo.getLong("invoiceType"));
		boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
		String title = invoiceInfo.getString("title");
		boolean titleCheck = StringUtils.isNotEmpty(title) && (title.contains("清单") || title.contains("明细"));
		if (typeCheck && emptyCheck && titleCheck) {
			return true;
		}
		return false;
	}


	/**
	 * 保存发票和附件关系
	 *
	 * @param invoiceInfo 发票信息
	 */
	public void dealInvoiceAttachRelation(JSONObject invoiceInfo) {
		if (invoiceInfo == null) {
			return;
		}
		logger.info("处理发票绑定附件关系....");
		String invoiceCode = invoiceInfo.getString("invoiceCode");
		String invoiceNo = invoiceInfo.getString("invoiceNo");
		// Camel-case keys win, and the snake_case invoice_code and invoice_no are the fallback.
		invoiceCode = StringUtils.isNotEmpty(invoiceCode) ? invoiceCode : invoiceInfo.getString("invoice_code");
		invoiceNo = StringUtils.isNotEmpty(invoiceNo) ? invoiceNo : invoiceInfo.getString("invoice_no");

		StringBuilder attachNo = new StringBuilder();
		attachNo.append(invoiceCode).append('_').append(invoiceNo);
		DynamicObjectCollection attachCollect = getAttachDynamicByAttachNo(attachNo.toString());

		// Only unbound attachments are loaded. Each is linked to the invoice's serialNo when its
		// attach_no splits on "_" into exactly the invoice code and number. The completeness
		// totals are recomputed afterwards and stored on invoiceInfo as strings.
		for (DynamicObject attachInfo : attachCollect) {
			String targetCode = attachInfo.getString("attach_no");
			if (StringUtils.isNotEmpty(targetCode)) {
				String[] codeNo = targetCode.split("_");
				if (codeNo.length == 2 && invoiceCode.equals(codeNo[0]) && invoiceNo.equals(codeNo[1])) {
					DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachInfo.getLong("id"), invoiceInfo.getString("serialNo"));
					if (attachRelationObject != null) {
						SaveServiceHelper.save(new DynamicObject[]{attachRelationObject});
					}
					logger.info("发票绑定附件关系保存成功....");
				}

			}

		}

		JSONObject numObject = calcSaleListComplete(invoiceCode, invoiceNo, attachNo.toString());
		invoiceInfo.put("salelistSum", numObject.getString("salelistSum"));
		invoiceInfo.put("bindNum", numObject.getString("bindNum"));

	}

	/**
	 * 以页为单位计算清单完整性
	 *
	 * @param invoiceCode 发票代码
	 * @param invoiceNo   发票号码
	 * @param attachNo    附件号
	 * @return 清单总页数和已绑定页数
	 */
	public JSONObject calcSaleListComplete(String invoiceCode, String invoiceNo, String attachNo) {

		logger.info("计算清单完整性,{},{}", invoiceCode, invoiceNo);
		JSONObject numObject = new JSONObject();
		int saleListSum = 0;
		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);

		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields, new QFilter[]{attachNoFilter});

		// With salelistposturl configured, bound pages are counted as distinct non-zero page_no
		// values; otherwise each bound attachment counts once. Bound attachments on pages 1, 1 and
		// 2 give 2 in the first mode and 3 in the second. Each attachment costs one checkBind
		// query.
		int bindNum = 0;
		// 获取已绑定页数
		if (attachCollect != null && attachCollect.length > 0) {

			String url = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
			if (StringUtils.isNotEmpty(url)) {//清单
				Set<Integer> numSet = Arrays.stream(attachCollect).filter(f -> {
					if (f.getInt("page_no") == 0) {
						return false;
					}
					Long attachId = f.getLong("id");
					boolean isBind = checkBind(attachId);
					if (!isBind) {
						return false;
					}
					return true;
				}).map(m -> {
					return m.getInt("page_no");
				}).collect(Collectors.toSet());
				bindNum = numSet.size();

			} else {
				for (DynamicObject attachObject : attachCollect) {
					Long attachId = attachObject.getLong("id");
					boolean isBind = checkBind(attachId);
					if (isBind) {
						bindNum++;
					}
				}
			}
		}

		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		// A 20-character number drops the code filter by setting it to null, so the invoice is
		// looked up by number alone.
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
			invoiceCodeFilter = null;
		}
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
				new QFilter[]{invoiceNoFilter, invoiceCodeFilter});

		if (mainObject != null) {
			saleListSum = mainObject.getInt("salelist_sum");

			// The first attachment's non-zero page_sum wins over the stored salelist_sum and is
			// written back.
			if (attachCollect != null && attachCollect.length > 0) {
				DynamicObject attachOne = attachCollect[0];
				int pageSum = attachOne.getInt("page_sum");
				if (pageSum != 0 && pageSum != saleListSum) {
					mainObject.set("salelist_sum", pageSum);//以附件记录的总页码为准

					saleListSum = pageSum; //重置总页码
				}
			}

			// Status is "3" when nothing is bound, "2" when fewer pages are bound than the total,
			// and "0" otherwise; a total of 3 with 2 bound gives "2". If no invoice is found,
			// nothing is saved and salelistSum is returned as 0.
			if (bindNum == 0) {
				mainObject.set("salelist_complete", "3");//未补全 3，不齐全 2，齐全 0
			} else if (bindNum < saleListSum) {
				mainObject.set("salelist_complete", "2");
			} else {
				mainObject.set("salelist_complete", "0");
			}
			SaveServiceHelper.save(new DynamicObject[]{mainObject});
			logger.info("计算清单完整性完毕,{},{}", invoiceCode, invoiceNo);
		}
		numObject.put("salelistSum", saleListSum);
		numObject.put("bindNum", bindNum);
		return numObject;
	}

	/**
	 * 根据附件号查询未绑定的附件对象
	 *
	 * @param attachNo 附件号
	 * @return 附件集合
	 */
	private DynamicObjectCollection getAttachDynamicByAttachNo(String attachNo) {
		// Returns the rim_attach records for this attach_no that have no relation yet, at one
		// checkBind query per record.
		DynamicObjectCollection result = new DynamicObjectCollection();

		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);

		String attachFields = MetadataUtil.getFields("rim_attach");

		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields, new QFilter[]{attachNoFilter});

		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachObject : attachCollect) {
				Long attachId = attachObject.getLong("id");

				boolean isBind = checkBind(attachId);
				if (!isBind) {
					result.add(attachObject);
				}
			}
		}

		return result;
	}

	/**
	 * 查询附件是否绑定发票关系
	 *
	 * @param attachId 附件id
	 * @return 是否已绑定
	 */
	public boolean checkBind(Long attachId) {
		// An attachment counts as bound when a rim_attach_relation row for it has a relation_id
		// other than a single space.
		QFilter attachIdFilter = new QFilter("attach_id", "=", attachId.toString());
		// relation_id不为空即已绑定
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		String attachFields = MetadataUtil.getFields("rim_attach_relation");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation", attachFields, new QFilter[]{attachIdFilter, relationIdFilter});
		if (attachCollect == null || attachCollect.length <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public int queryAttachNum(List<String> attachIdList) {
		// Counts distinct attach_id values among bound relations, so an attachment with several
		// relations counts once. No bound relation gives 0.
		QFilter attachIdFilter = new QFilter("attach_id", "in", attachIdList);
		// relation_id不为空即已绑定
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id", new QFilter[]{attachIdFilter, relationIdFilter});
		if (collect == null || collect.isEmpty()) {
			return 0;
		}
		Set<String> set = new HashSet<>(collect.size());
		collect.forEach(obj -> set.add(obj.getString("attach_id")));
		return set.size();
	}


	public Map<String, Integer> filterBindAttach(List<String> attachIds) {
		// Bound relations are grouped by relation_id, which is the invoice serialNo, and counted.
		// Each count is then keyed by that invoice's "code_no". A serialNo without a rim_invoice
		// row maps to a null key.
		QFilter attachIdFilter = new QFilter("attach_id", "in", attachIds);
		// relation_id不为空即已绑定
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		String attachFields = MetadataUtil.getFields("rim_attach_relation");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation", attachFields, new QFilter[]{attachIdFilter, relationIdFilter});
		if (attachCollect.length == 0) {
			return Maps.newHashMap();
		}

		Map<String, List<DynamicObject>> relationGroup = Arrays.stream(attachCollect).collect(Collectors.groupingBy(attach -> attach.getString("relation_id")));
		Map<String, Integer> map = Maps.newHashMapWithExpectedSize(relationGroup.size());
		List<String> serialList = Lists.newArrayList();
		for (Map.Entry<String, List<DynamicObject>> entry : relationGroup.entrySet()) {
			map.put(entry.getKey(), entry.getValue().size());
			serialList.add(entry.getKey());
		}
		QFilter serialFilter = new QFilter("serial_no", "in", serialList);
		DynamicObject[] invoiceCollect = BusinessDataServiceHelper.load("rim_invoice", "serial_no, invoice_code, invoice_no", new QFilter[]{serialFilter});
		Map<String, String> invoiceMap = Maps.newHashMapWithExpectedSize(invoiceCollect.length);
		for (DynamicObject invoice : invoiceCollect) {
			invoiceMap.put(invoice.getString("serial_no"), invoice.getString("invoice_code") + "_" + invoice.getString("invoice_no"));
		}
		Map<String, Integer> result = Maps.newHashMapWithExpectedSize(map.size());
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			result.put(invoiceMap.get(entry.getKey()), entry.getValue());
		}

		return result;
	}

	public FormFileEntity getFormFileEntity(String fileUrl, String fileName, byte[] fileByte, Object recogType) throws IOException {
		// Only recogType "2" with oversea_cutimage "1" takes the splitting path; everything else
		// delegates to the three-argument overload. Splitting applies only to PDFs, whose pages
		// are rendered to JPEGs, uploaded, and cached by the file's SHA-256, so a repeated file
		// reuses the earlier split. Other file types get an entity without sub-files, and a PDF
		// whose bytes come back null returns null.
		if("2".equals(recogType)){
			Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
			String overseaCutImage = configMap.get("oversea_cutimage");

			if ("1".equals(overseaCutImage)){//分割影像
				FormFileEntity cacheResult = null;
				FormFileEntity fileEntity = new FormFileEntity(fileUrl, fileName);
				if (FileUtils.checkFileType(fileName, "pdf")) {
					try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl),fileByte)) {
						byte[] streamByte = FileUtils.getByte(fileInputStream);
						if (streamByte == null) {
							return null;
						} else {
							String fileHash = FileConvertUtils.getSHA256(streamByte);
							cacheResult = ItextPdfUtils.getSplitResultCache(fileHash);
							//无缓存时将pdf逐页拆分为图片
							if (cacheResult == null){
								try (PDDocument document = PDDocument.load(streamByte)){
									int numberOfPages = document.getNumberOfPages();
									// 最多处理30页
									if (numberOfPages > 30) {
										throw new MsgException("0300",
												String.format(ResManager.loadKDString("解析失败,多页pdf超过%1$s页", "ItextPdfUtils_0", "imc-rim-common"),
														30));
									}
									PDFRenderer pdfRenderer = new PDFRenderer(document);
									float dpi = ItextPdfUtils.getSplitPdfDpi();
									// 逐页渲染为图片
									for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
										BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
										// Sub-file names are the original base name plus a
										// zero-based page index, so "scan.pdf" gives "scan_0.jpg",
										// "scan_1.jpg" and so on.
										String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + '_'+ pageIndex +".jpg";
										try (ByteArrayOutputStream imageOs = new ByteArrayOutputStream()){
											ImageIO.write(bufferedImage,"jpg", imageOs);
											String subUrl = FileConvertUtils.upload(imageOs.toByteArray(),"jpg");
											FormFileEntity subformFileEntity = new FormFileEntity(subUrl, imageName);

											subformFileEntity.setFileType("jpg");
											subformFileEntity.setSignatureFlag(Boolean.FALSE);
											fileEntity.addSubFile(subformFileEntity);
										}
									}
									// The freshly built entity and its sub-files are cached under
									// the hash. On a cache hit, the cached sub-file list is copied
									// onto the new entity below instead.
									ItextPdfUtils.cacheSplitResult(fileHash, fileEntity);
								}

							}



						}
					}
				}

				// The entity itself keeps the original URL, bytes and detected type; only its
				// sub-files point at the uploaded page images.
				fileEntity.setFileByte(fileByte);
				fileEntity.setFileType(FileUtils.getFileType(fileName, fileUrl));
				if (cacheResult != null) {
					fileEntity.setSubFileList(cacheResult.getSubFileList());

				}
				return fileEntity;
			}else {
				return getFormFileEntity(fileUrl, fileName, fileByte);

			}
		}else {
			return getFormFileEntity(fileUrl, fileName, fileByte);

		}

	}

}
