/*
 * Runs the upload pipeline for one invoice file, from the raw file to saved invoices and
 * page-by-page notices. The entry point passes control to doRecognitionCheck, which works in this
 * order: split the file into pages, start one upload/signature task per page on the shared pool,
 * recognize the invoices, optionally verify them, and copy file and original-state data from the
 * page tasks into each invoice. It then moves sale-list pages into a separate attachment array,
 * saves each invoice, and reports results through the listener grouped by page. A failure at a
 * stage becomes an error JSON from InvoiceUploadErrorType. The empty listener result built at the
 * start is sent through handle, so the caller still hears that the file finished.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * Singleton service; the helper fields and the static pool are shared by every caller, so methods
 * keep per-request data in locals and parameters only.
 */
public class RecognitionCheckService {

	/**
	 * Created lazily on the first getInstance call; it stays null until then.
	 */
	private static RecognitionCheckService instance = null;

	private RecognitionCheckService() {

	}

	/**
	 * Every call takes the class lock, including calls after the instance exists, so the check and
	 * the assignment cannot race between threads.
	 */
	public static RecognitionCheckService getInstance() {
		synchronized (RecognitionCheckService.class) {
			if (instance == null) {
				instance = new RecognitionCheckService();
			}
		}
		return instance;
	}

	private static Log logger = LogFactory.getLog(RecognitionCheckService.class);
	/**
	 * Performs splitting, recognition, verification and sale-list matching; the one instance is
	 * shared across requests through the singleton.
	 */
	private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
	private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
	/**
	 * Used only as a map key in the per-page future map, apart from real page keys that count up
	 * from 1. It holds the whole-file original-check task that checkOriginal adds and putFileInfo
	 * reads.
	 */
	private static Integer recheckorginPage = 999123413;

	/**
	 * Static pool sized to processor count plus one. It runs page upload/sign tasks concurrently
	 * with recognition, and all requests in the JVM share it.
	 */
	private static ThreadPool uploadThreadPool = ThreadPools.newFixedThreadPool("recognitionUploadThread_2",
			Runtime.getRuntime().availableProcessors() + 1);

	/**
	 * 发票识别查验入口
	 * 
	 * @param fileUrl
	 * @param fileName
	 * @param recognitionListener
	 * @param businessParam
	 * @return 发票识别查验结果
	 */
	public JSONObject recognitionCheckInvoice(String fileUrl, String fileName,
			IRecognitionListener recognitionListener, JSONObject businessParam) {
		// Public entry point; businessParam may be null, and each step below tolerates that.
		logger.info("识别查验fileName:{},businessParam:{}", fileName, businessParam);
		// Shortened to at most 50 characters before anything else, so the saved invoices, listener
		// notices and attachment record all use the shortened name.
		fileName = FileUtils.truncateFileName(fileName, 50);
		// Runs before the flag read and before saveInvoice copies businessParam into each invoice,
		// so a delete marker set here reaches every saved invoice.
		markDeleteByVerifySave(businessParam);
		// Reading the flag can also write errcode 4999 into businessParam, which later changes
		// checkStatus in saveInvoice.
		boolean isCheck = getCheckFlag(businessParam);
		return doRecognitionCheck(fileUrl, fileName, recognitionListener, businessParam, isCheck);
	}

	private void markDeleteByVerifySave(JSONObject businessParam) {
		if (businessParam != null) {
			String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
			if ("0".equals(verifySaveFlag)) {
				businessParam.put("delete", "2");
			}
		}
	}

	/**
	 * Returns either a success JSON holding invoices and attachments, or an error JSON from
	 * whichever stage failed first; each failure path also notifies the listener with the empty
	 * result.
	 */
	private JSONObject doRecognitionCheck(String fileUrl, String fileName, IRecognitionListener recognitionListener,
			JSONObject businessParam, boolean isCheck) {
		long startTime = System.currentTimeMillis();

		JSONObject result = null;
		// Page 0, total 0 and an empty array: the "nothing recognized" notice sent to the listener
		// on every failure path.
		RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, 0, 0, new JSONArray());
		JSONArray finalResult;
		JSONArray attachResult;
		try {

			long fileStartTime = System.currentTimeMillis();

			byte[] fileByte = null;
			if (businessParam != null) {
				// Callers may pass the file content inline instead of only a URL; the bytes are
				// kept on the entity for the whole-file signing task.
				fileByte = businessParam.getBytes("fileByte");
			}
			Map<String, Object> extMap = recognitionCheckHelper.getRecognitionCheckExtMap(businessParam);
			Object recogType = extMap.get("recogType");
			FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName, fileByte, recogType);
			fileEntity.setFileByte(fileByte);
			// A file that cannot be opened or split ends here with the split error, before any
			// task is started.
			if (!fileEntity.getSuccess()) {
				handle(recognitionListener, listener);
				return InvoiceUploadErrorType.getSplitErrorResult();
			}
			// A file with no sub-files counts as one page; splitting into N sub-files gives N
			// pages.
			int totalPage = CollectionUtils.isEmpty(fileEntity.getSubFileList()) ? 1 : fileEntity.getSubFileList().size();
			String originalStateDefault = fileEntity.getOriginalStateDefault();
			// Only the value "1" is forwarded to recognition; any other default leaves extMap
			// unchanged.
			if ("1".equals(originalStateDefault)) {
				extMap.put("originalStateDefault", originalStateDefault);
			}
			final String fileType = fileEntity.getFileType();
			// Uploads start before recognition so both run at once. The map is keyed by page
			// number 1..N, matching the pageNo values recognition returns.
			Map<Integer, Object> subFileFutureMap = syncUploadSubFile(fileEntity);
			logger.info("RecognitionCheckService 文件解析耗时：{}", (System.currentTimeMillis() - fileStartTime));
			List<JSONObject> recognitionResultList;
			try {

				long recognitionStartTime = System.currentTimeMillis();
				recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
				logger.info("RecognitionCheckService 识别总耗时：{}", (System.currentTimeMillis() - recognitionStartTime));

				// May add the whole-file signing task to subFileFutureMap under the sentinel key,
				// so it must run before putFileInfo reads the map.
				checkOriginal(fileEntity, subFileFutureMap, recognitionResultList);

				// Serializing and parsing back gives a new JSONArray, so the later removals and
				// edits do not touch recognitionResultList.
				finalResult = JSONObject.parseArray(JSONObject.toJSONString(recognitionResultList));
			} catch (Throwable t) {
				// A MsgException is returned as the JSON of its string form. A KDBizException
				// becomes code 0011 with its message. Anything else becomes the generic
				// recognition error.
				handle(recognitionListener, listener);
				if (t instanceof MsgException) {
					return JSON.parseObject(t.toString());
				}
				logger.info("识别程序错误：", t);
				if (t instanceof KDBizException) {
					return InvoiceUploadErrorType.getErrorResult("0011", t.getMessage());
				}
				return InvoiceUploadErrorType.getRecognitionErrorResult();
			}

			// Verification is skipped when the caller disabled it or nothing was recognized; when
			// it runs, its results replace the recognition results.
			if (isCheck && recognitionResultList.size() > 0) {
				try {
					long checkStartTime = System.currentTimeMillis();
					List<JSONObject> checkResultList = recognitionCheckHelper
							.checkInvoiceByRecognitionInfo(recognitionResultList, extMap);
					logger.info("RecognitionCheckService 查验总耗时：{}", (System.currentTimeMillis() - checkStartTime));
					finalResult = JSONObject.parseArray(JSONObject.toJSONString(checkResultList));
				} catch (Throwable t) {
					handle(recognitionListener,listener);
					logger.info("查验程序错误：", t);
					return InvoiceUploadErrorType.getCheckErrorResult();
				}
			}

			Map<String, Object> fileBaseInfo = Maps.newHashMap();
			fileBaseInfo.put("fileType", fileType);
			fileBaseInfo.put("fileUrl", fileUrl);
			fileBaseInfo.put("fileName", fileName);
			fileBaseInfo.put("size", fileEntity.getFileSize());
			fileBaseInfo.put("fileHash", fileEntity.getFileHash());
			// May cut finalResult down to its first invoice and set totalPage to 1 in
			// fileBaseInfo, which the page-count step below then respects.
			finalResult = this.putFileInfo(fileBaseInfo, finalResult, subFileFutureMap, originalStateDefault);

			// Removes sale-list pages from finalResult in place and returns them, with binding
			// counts, as attachments.
			attachResult = dealSaleList(finalResult, businessParam);

			// Attachments are sent on their own only when no invoice remains; otherwise
			// finallyHandleResult merges them into the invoice notices.
			boolean isHandleAttach = attachResult.size() > 0 && finalResult.size() == 0;
			logger.info("isHandleAttach:{}", isHandleAttach);
			if (isHandleAttach) {
				handleAttach(attachResult, recognitionListener, fileUrl, fileName, totalPage);
			}
			try {
				//未设置总页数时按识别结果中的页码计算
				if(fileBaseInfo.get("totalPage")==null){
					// Counts distinct page numbers across both arrays; for example, invoices on
					// pages 1, 1 and 2 plus an attachment on page 3 give 3.
					totalPage = getTotalPage(finalResult,attachResult);
					fileBaseInfo.put("totalPage", totalPage);
				}
				// 保存发票
				saveInvoice(finalResult, attachResult, isHandleAttach, fileBaseInfo, businessParam,
						recognitionListener);

				// 保存文件到基础平台的附件库
				FileUploadUtils.saveBasAttachment(fileUrl, fileName, "rim_invoice", "", fileEntity.getFileSize());
			} catch (Throwable t) {
				// A save failure is logged and the empty notice is sent, but the method goes on
				// and may still return a success result built from the arrays.
				handle(recognitionListener, listener);
				logger.info("发票保存错误：", t);
			}

		} catch (IOException t) {
			// An IOException from reading or splitting the file is reported as the split error,
			// the same as an unsuccessful split.
			logger.info("RecognitionCheckService IOException :{}", t);
			handle(recognitionListener, listener);
			return InvoiceUploadErrorType.getSplitErrorResult();
		} catch (MsgException t) {
			logger.info("RecognitionCheckService MsgException :{}", t);
			handle(recognitionListener, listener);

			// Uses the exception's own code and message so the caller sees the business reason,
			// unlike the fixed error templates.
			JSONObject errorInfo = new JSONObject();
			errorInfo.put("errcode", t.getErrorCode());
			errorInfo.put("description", t.getMessage());
			return errorInfo;
		} catch (Throwable t) {// NOSONAR
			logger.info("RecognitionCheckService BaseErrorResult Throwable:{}", t);
			handle(recognitionListener, listener);
			if (t instanceof KDBizException) {
				return InvoiceUploadErrorType.getErrorResult("0011", t.getMessage());
			}
			return InvoiceUploadErrorType.getBaseErrorResult();
		}

		// Success needs at least one invoice or one attachment; an empty outcome falls through to
		// the fail result.
		boolean resultFlag = finalResult.size() != 0 || attachResult.size() != 0;
		logger.info("RecognitionCheckService 识别查验入库总耗时：{}",(System.currentTimeMillis() - startTime));
		if (resultFlag) {
			return InvoiceUploadErrorType.getSuccessResult(finalResult, attachResult);
		}
		// handle失败
		handle(recognitionListener, listener);
		return InvoiceUploadErrorType.getFailResult();
	}

	/**
	 * 第二页文本包含首张发票的代码号码且其余页均为销货清单时，对整个文件再做一次原件校验
	 * @param fileEntity
	 * @param subFileFutureMap
	 * @param recognitionResultList
	 */
	private void checkOriginal(FormFileEntity fileEntity, Map<Integer, Object> subFileFutureMap,
							   List<JSONObject> recognitionResultList) {
		// Needs second-page text and at least one recognized invoice; otherwise no whole-file task
		// is added.
		if (StringUtils.isBlank(fileEntity.getSecondPageText()) || CollectionUtils.isEmpty(recognitionResultList)) {
			return;
		}
		JSONObject firstInvoice = recognitionResultList.get(0);
		Long invoiceType = firstInvoice.getLong("invoiceType");
		String invoiceNo = firstInvoice.getString("invoiceNo");
		String invoiceCode = firstInvoice.getString("invoiceCode");
		//第二页没有文字的不走以下逻辑
		if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType)
				&& StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)) {
			int codeindx = fileEntity.getSecondPageText().indexOf(invoiceCode);
			int noidx = fileEntity.getSecondPageText().indexOf(invoiceNo);
			//第二页找不到代码或号码时不再校验
			if(codeindx < 0 || noidx < 0){
				return;
			}
		}
		// Every result after the first must be a sale-list page; one ordinary invoice among them
		// stops the whole-file check.
		for(int i = 1;i< recognitionResultList.size(); i++){
			JSONObject invoice = recognitionResultList.get(i);
			if(!RecognitionCheckHelper.isSalePage(invoice)){
				return;
			}
		}

		// Signs the whole file as a PDF with the signature flag on and no upload, so the original
		// check covers invoice plus sale-list pages together.
		FileUploadAndSignTask task = new FileUploadAndSignTask(fileEntity.getFileUrl(),
				fileEntity.getFileByte(), fileEntity.getFileName(),
				"pdf", fileEntity.getFileHash(), true, null,
				RequestContext.get());
		task.setSignOnly(true);
		Future<JSONObject> subUploadFuture = uploadThreadPool.submit(task);
		// Stored under the sentinel key; putFileInfo waits on it only while it handles the first
		// invoice.
		subFileFutureMap.put(recheckorginPage, subUploadFuture);
	}

	private int getTotalPage(JSONArray finalResult,JSONArray attachArray){
		// Collects page numbers into a set, so several invoices on one page count once.
		Set<Integer> pageNumSet = new HashSet<>(8);
		if(finalResult!= null && !finalResult.isEmpty()){
			for(int i = 0; i< finalResult.size(); i++){
				pageNumSet.add(finalResult.getJSONObject(i).getInteger("pageNo"));
			}
		}
		if(attachArray!= null && !attachArray.isEmpty()){
			for(int i = 0; i< attachArray.size(); i++){
				pageNumSet.add(attachArray.getJSONObject(i).getInteger("pageNo"));
			}
		}
		return pageNumSet.size();
	}

	/**
	 * Sends each attachment page as its own notice, used when no invoice notice will carry them;
	 * nothing happens without a listener.
	 */
	private void handleAttach(JSONArray attachResult, IRecognitionListener recognitionListener,
			String fileUrl, String fileName, int totalPage) {
		if (attachResult == null || attachResult.size() == 0) {
			return;
		}
		if (recognitionListener != null) {
			// Groups attachments by pageNo so that each page gets exactly one notice with all of
			// its attachments.
			Map<Integer, List<Object>> handleMap = attachResult.stream()
					.collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
			logger.info("handleAttach handleMap:{}", handleMap);
			for (Map.Entry<Integer, List<Object>> entry : handleMap.entrySet()) {
				int pageNo = entry.getKey();

				logger.info("附件通知前端pageNo：{}", pageNo);
				// Copies the grouped list into a JSONArray, the type RecognitionListenerResult
				// takes.
				JSONArray invoiceArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
				RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage,
						invoiceArray);
				recognitionListener.handle(listener);
			}
		}
	}

	/**
	 * 清单处理
	 *
	 * @param finalResult
	 * @param businessParam
	 */
	private JSONArray dealSaleList(JSONArray finalResult, JSONObject businessParam) {
		// With no recognition results there is nothing to match, so no attachments.
		if (finalResult.size() == 0) {
			return new JSONArray();
		}
		Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
		String isDealSaleList = configMap.get("is_dealsalelist");
		// Config rim_recog_check.is_dealsalelist set to "0" turns sale-list handling off;
		// finalResult is then left as it is.
		if ("0".equals(isDealSaleList)) {
			return new JSONArray();
		}
		// The helper picks out the sale-list entries, and removeAll takes them out of finalResult,
		// so from here on finalResult holds invoices only.
		JSONArray targetArray = recognitionCheckHelper.getTargetArray(finalResult);
		finalResult.removeAll(targetArray); // 清单
		// Builds the code-plus-number to type map that bindAttachInvoice uses to link each sale
		// list to its invoice; it may also drop "明细" detail pages from finalResult.
		Map<String, Long> invoiceTypeMap = getInvoiceTypeMapAndRemoveFinancialDetail(finalResult);

		// 匹配附件
		JSONArray attachArray = recognitionCheckHelper.bindAttachInvoice(targetArray, businessParam, invoiceTypeMap);
		List<String> finishList = Lists.newArrayList();
		if (attachArray.size() > 0) {
			for (int i = 0; i < attachArray.size(); i++) {
				JSONObject attachInfo = attachArray.getJSONObject(i);
				String invoiceCode = attachInfo.getString("invoiceCode");
				String invoiceNo = attachInfo.getString("invoiceNo");
				String isVat = attachInfo.getString("isVat");
				// Only VAT attachments get counts. finishList holds "code_number" keys so each
				// invoice's counts are worked out once; later attachments of the same invoice are
				// skipped and do not get salelistSum or bindNum.
				if ("1".equals(isVat)) {
					StringBuilder attachNo = new StringBuilder();
					attachNo.append(invoiceCode).append('_').append(invoiceNo);
					if (finishList.contains(attachNo.toString())) {
						continue;
					}
					JSONObject numObject = recognitionCheckHelper.calcSaleListComplete(invoiceCode, invoiceNo,
							attachNo.toString());
					int salelistSum = numObject.getInteger("salelistSum");
					// When the helper reports 0 sale-list pages, the page_sum from the attachment
					// itself is used instead.
					if (salelistSum == 0) {
						salelistSum = attachInfo.getInteger("page_sum");
					}
					attachInfo.put("salelistSum", salelistSum);
					attachInfo.put("bindNum", numObject.getInteger("bindNum"));
					finishList.add(attachNo.toString());
				}
			}

		}
		return attachArray;
	}

	/**
	 * 1.发票类型分析 2.清单页移除
	 * 
	 * @param finalResult
	 * @return
	 */
	private Map<String, Long> getInvoiceTypeMapAndRemoveFinancialDetail(JSONArray finalResult) {
		Map<String, Long> invoiceTypeMap = new HashMap<>(8);
		boolean notFINANCIAL = false;
		// Entries whose type is not OTHER_INVOICE go into the map under trimmed code plus trimmed
		// number; for example, code " 123" and number "45 " give key "12345".
		for (int i = 0; i < finalResult.size(); i++) {
			JSONObject invoiceInfo = finalResult.getJSONObject(i);
			Long invoiceType = invoiceInfo.getLong("invoiceType");
			if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
				invoiceTypeMap.put(StringUtils.trimToEmpty(invoiceInfo.getString("invoiceCode"))
						+ StringUtils.trimToEmpty(invoiceInfo.getString("invoiceNo")), invoiceType);
			} else {
				if (!(InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
						|| InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType))) {
					notFINANCIAL = true;
				}
			}
		}
		// No keyable invoice means nothing to remove, so the second pass is skipped.
		if (invoiceTypeMap.size() <= 0 || notFINANCIAL) {
			return invoiceTypeMap;
		}

		List<JSONObject> list = new ArrayList<>(8);
		for (int i = 0; i < finalResult.size(); i++) {
			JSONObject invoiceInfo = finalResult.getJSONObject(i);
			Long invoiceType = invoiceInfo.getLong("invoiceType");
			String title = invoiceInfo.getString("title");
			// Removes OTHER_INVOICE entries that are not sale pages and whose title contains "明细"
			// after its first character; a title beginning with "明细" is kept because indexOf
			// returns 0.
			if (!RecognitionCheckHelper.isSalePage(invoiceInfo)
					&& InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType) && (StringUtils.isNotEmpty(title)
							&& title.indexOf("明细") > 0)) {
				list.add(invoiceInfo);
			}
		}
		if (!list.isEmpty()) {
			finalResult.removeAll(list);
		}
		return invoiceTypeMap;
	}

	/**
	 * Null-safe forwarder, so pipelines started without a listener skip every notice.
	 */
	public void handle(IRecognitionListener recognitionListener, RecognitionListenerResult listener) {
		if (recognitionListener != null) {
			recognitionListener.handle(listener);
		}
	}

	/**
	 * Writes uploadSeq into the invoice. Without a stored uploadIndex, the current milliseconds
	 * are used and written back to businessParam, so later invoices of the same upload share the
	 * same prefix.
	 */
	public static void setInvoiceSeq(JSONObject invoiceInfo, JSONObject businessParam, int pageNo, int invoiceIndex) {
		if (invoiceInfo == null) {
			return;
		}
		String uploadIndex;
		if (businessParam == null) {
			uploadIndex = String.valueOf(System.currentTimeMillis());
		} else {
			uploadIndex = businessParam.getString("uploadIndex");
			if (StringUtils.isEmpty(uploadIndex)) {
				uploadIndex = String.valueOf(System.currentTimeMillis());
				businessParam.put("uploadIndex", uploadIndex);
			}
		}

		invoiceInfo.put("uploadSeq", getInvoiceSeq(uploadIndex, pageNo, invoiceIndex));
	}

	/**
	 * Adds the page and the index, each zero-padded to three digits, to the upload index; for
	 * example "12345", page 2 and index 3 give 12345002003. Values of 1000 or more widen their
	 * part and shift the digits.
	 */
	public static Long getInvoiceSeq(String uploadIndex, int pageNo, int invoiceIndex) {
		DecimalFormat decimalFormat = new DecimalFormat("000");
		return Long.valueOf(uploadIndex + decimalFormat.format(pageNo) + decimalFormat.format(invoiceIndex));
	}

	private JSONArray putFileInfo(Map<String, Object> fileBaseInfo, JSONArray finalResult,
			Map<Integer, Object> subFileFutureMap, String originalStateDefault)
			throws ExecutionException, InterruptedException {
		// Copies page-task results into each invoice and may cut the list down to the first
		// invoice when the whole-file check finds an original.
		String updateFileType = String.valueOf(fileBaseInfo.get("fileType"));
		String updateFileUrl = String.valueOf(fileBaseInfo.get("fileUrl"));

		int size = finalResult.size();
		boolean pdfSplit = false;
		List<Long> type = finalResult.stream().map(m -> ((JSONObject) m).getLong("invoiceType"))
				.collect(Collectors.toList());
		// For a PDF holding several invoices, or an overseas invoice, overseas receipt or HGJKS
		// type, every invoice points its pdfUrl at the whole uploaded file instead of its page.
		if (
				(size > 1 || type.contains(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode()) || type.contains(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode()) || type.contains(InputInvoiceTypeEnum.HGJKS.getCode()))
						&& "pdf".equals(updateFileType)) {
			pdfSplit = true;
		}

		// Non-null only when checkOriginal queued the whole-file signing task.
		Object refeature = subFileFutureMap.get(recheckorginPage);
		boolean returnFirst = false;
		for (int i = 0; i < finalResult.size(); i++) {
			JSONObject invoiceInfo = (JSONObject) finalResult.get(i);
			Long invoiceType = invoiceInfo.getLong("invoiceType");
			invoiceInfo.put("fileName", fileBaseInfo.get("fileName"));
			invoiceInfo.put("fileHash", fileBaseInfo.get("fileHash"));
			// Reads the page number through its string form, so numeric and string pageNo values
			// both parse.
			int pageNo = Integer.parseInt(invoiceInfo.get("pageNo") + "");
			Object feature = subFileFutureMap.get(pageNo);
			if (feature != null) {
				long start = System.currentTimeMillis();
				JSONObject fileReuslt = getUploadResult(feature);
				// The whole-file result is awaited only for the first invoice, and only when that
				// invoice's page has a task result.
				if (refeature != null && i == 0) {
					JSONObject fileReuslt2 = getUploadResult(refeature);
					if (fileReuslt2 != null) {
						returnFirst = "true".equals(fileReuslt2.getString("isOriginal"));
					}
				}
				if (fileReuslt != null) {
					String isOriginal = fileReuslt.getString("isOriginal");
					invoiceInfo.put("isOriginal", isOriginal);
					// An originalState already set to "1", for example through the default passed
					// to recognition, is never lowered by the page result.
					if (!"1".equals(invoiceInfo.getString("originalState"))) {
						if ("true".equals(isOriginal)) {
							invoiceInfo.put("originalState","1");
						} else {
							invoiceInfo.put("originalState","0");
						}
					}
					invoiceInfo.put("subFileName", fileReuslt.getString("subFileName"));
					invoiceInfo.put("snapshotUrl", fileReuslt.getString("snapshotUrl"));
					invoiceInfo.put("imageUrl", fileReuslt.getString("imageUrl"));
					invoiceInfo.put("ofdUrl", fileReuslt.getString("ofdUrl"));
					invoiceInfo.put("pdfUrl", fileReuslt.getString("pdfUrl"));
					if (pdfSplit) {
						invoiceInfo.put("pdfUrl", updateFileUrl);
					}

					invoiceInfo.put("localUrl", "");
					invoiceInfo.put("kdcloudUrl", "");

					String fileType = FileUtils.getFileType((String) fileBaseInfo.get("fileName"), updateFileUrl);
					if (StringUtils.isEmpty(fileType)) {
						fileType = updateFileType;
					}
					// Maps the file extension to the stored code: pdf gives 1, ofd gives 4,
					// anything else gives 2. The extension found from the name or URL takes
					// precedence over the entity's type.
					if ("pdf".equals(fileType)) {
						invoiceInfo.put("fileType", "1");
					} else if ("ofd".equals(fileType)) {
						invoiceInfo.put("fileType", "4");
					} else {
						invoiceInfo.put("fileType", "2");
					}
					invoiceInfo.put("synConvert", fileReuslt.getString("synConvert"));
				} else {
					// With no page result (timeout, task failure or unreadable file) the invoice
					// is still kept and only marked for synchronous conversion.
					invoiceInfo.put("synConvert", true);
				}

				logger.info("获取文件处理结果等待时长{},{}", (System.currentTimeMillis() - start), fileReuslt);
				// When the whole file signs as an original, only this first invoice is returned,
				// marked original with totalPage 1; HGJKS invoices keep the full list.
				if (returnFirst && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
					JSONArray finalResult2 = new JSONArray();
					invoiceInfo.put("originalState", "1");
					finalResult2.add(invoiceInfo);
					fileBaseInfo.put("totalPage", 1);
					return finalResult2;
				}

			} else {
				logger.info("获取文件处理结果第{}页结果为空", pageNo);
			}
		}
		return finalResult;
	}

	private JSONObject getUploadResult(Object feature) {
		// Each wait is capped at 10 seconds; the invoices on one page share a future, so after the
		// first wait the later ones return at once.
		long timeOut = 10;
		if (feature instanceof Future) {
			try {
				return ((Future<JSONObject>) feature).get(timeOut, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.info("获取文件处理结果等待超时-{} InterruptedException", timeOut);
				return null;
			} catch (ExecutionException e) {
				logger.info("获取文件处理结果等待超时-{} ExecutionException", timeOut);
				return null;
			} catch (TimeoutException e) {
				logger.info("获取文件处理结果等待超时-{} TimeoutException", timeOut);
				return null;
			}
		} else {
			// Image pages already hold a finished JSONObject from syncUploadOneFile; any other
			// value, including null, gives null.
			if (feature instanceof JSONObject) {
				return (JSONObject) feature;
			} else {
				return null;
			}
		}
	}

	private Map<Integer, Object> syncUploadSubFile(FormFileEntity fileFile) {
		// Returns null for a missing or failed entity; doRecognitionCheck returns before this call
		// in that case.
		if (fileFile == null || !fileFile.getSuccess()) {
			return null;
		}

		Map<Integer, Object> result = Maps.newHashMap();
		int pageNo = 0;
		// An unsplit file is page 1 and passes its own entity; split files pass each sub-file with
		// the page count.
		if (CollectionUtils.isEmpty(fileFile.getSubFileList())) {
			result.put(1, syncUploadOneFile(fileFile, 1));
		} else {
			int totalPage = fileFile.getSubFileList().size();
			for (FormFileEntity subFile : fileFile.getSubFileList()) {
				// Pages are numbered from 1 in list order, which must match the pageNo that
				// recognition gives each invoice.
				pageNo++;
				result.put(pageNo, syncUploadOneFile(subFile, totalPage));
			}
		}
		return result;
	}

	private Object syncUploadOneFile(FormFileEntity fileFile, int totalPage) {

		Future<JSONObject> subUploadFuture = null;
		RequestContext context = RequestContext.get();
		// Only PDF and OFD files go to the signing task; images get a ready-made result marked not
		// original.
		if ("ofd".equalsIgnoreCase(fileFile.getFileType()) || "pdf".equalsIgnoreCase(fileFile.getFileType())) {
			try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(
					FileServiceFactory.getAttachmentFileService().getInputStream(fileFile.getFileUrl()),
					fileFile.getFileByte())) {
				byte[] streamByte = FileUtils.getByte(fileInputStream);
				// The SHA-256 of the decoded bytes becomes the file hash only when none was set,
				// and it is stored on the entity that doRecognitionCheck later reads.
				if (StringUtils.isEmpty(fileFile.getFileHash())) {
					fileFile.setFileHash(FileConvertUtils.getSHA256(streamByte));
				}
				subUploadFuture = uploadThreadPool.submit(new FileUploadAndSignTask(fileFile.getFileUrl(), streamByte,
						fileFile.getFileName(), fileFile.getFileType(), fileFile.getFileHash(), fileFile.getSignatureFlag(), null,
						context));
			} catch (IOException e) {
				// On a read failure the method returns null, so putFileInfo logs this page as
				// empty and copies no file data onto its invoices.
				logger.error("文件处理失败:" + fileFile.getFileUrl(), e);
			}
		} else {
			JSONObject result = new JSONObject();
			result.put("isOriginal", false);
			result.put("fileType", "2");
			result.put("imageUrl", fileFile.getFileUrl());
			result.put("snapshotUrl", fileFile.getFileUrl());
			result.put("subFileName", fileFile.getFileName());
			return result;
		}
		return subUploadFuture;
	}

	/**
	 * 保存发票并通知前端
	 *
	 * @param finalResult
	 * @param attachResult
	 * @param isHandleAttach
	 * @param fileBaseInfo
	 * @param businessParam
	 * @param recognitionListener
	 */
	private void saveInvoice(JSONArray finalResult, JSONArray attachResult, boolean isHandleAttach,
			Map<String, Object> fileBaseInfo, JSONObject businessParam, IRecognitionListener recognitionListener) {

		String fileUrl = (String) fileBaseInfo.get("fileUrl");
		String fileName = (String) fileBaseInfo.get("fileName");
		// The cast needs totalPage to be present; doRecognitionCheck fills it before this call
		// when putFileInfo did not.
		int totalPage = (int) fileBaseInfo.get("totalPage");
		JSONArray handleResult = new JSONArray();
		JSONArray mayErrorResult = new JSONArray();
		// Keyed by invoice unique key, so later duplicates in this batch can copy the saved
		// record's ids.
		Map<String, JSONObject> saveSuccessResult = new HashMap<>(finalResult.size());
		boolean repeatSave = false;
		for (int i = 0; i < finalResult.size(); i++) {
			try {
				JSONObject invoiceInfo = finalResult.getJSONObject(i);
				int pageNo = Integer.parseInt(invoiceInfo.get("pageNo") + "");
				// The invoice index is its 1-based position in the whole result list, not within
				// its page.
				setInvoiceSeq(invoiceInfo, businessParam, pageNo, i + 1);
				Set<String> serialNosSet = new HashSet<>(8);

				String snapshotUrl = null;
				//按识别返回的类型转换为系统发票类型
				String awsInvoiceType = invoiceInfo.getString("invoiceType");
				// Recognition types are converted to system type codes; the converted code is
				// written back below, after the air-ticket check has used it.
				Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
				// For electronic ordinary and special invoices, config einvoice_auto_sign decides
				// originalState: empty or "0" gives "0", anything else gives "1". This overrides
				// the value set by putFileInfo.
				if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
					String originalConfig = RimConfigUtils.getConfig("rim_config", "einvoice_auto_sign");
					if (!(StringUtils.isEmpty(originalConfig) || "0".equals(originalConfig))) {
						invoiceInfo.put("originalState","1");
					} else {
						invoiceInfo.put("originalState","0");
					}
				}
				//数电飞机票：不含税金额  =  总金额 - 总税额
				if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)){
					try {
						// Only runs when the recognized pre-tax amount is zero or below; for
						// example, total 110 with tax 10 gives 100. Errors are logged and the
						// invoice is still saved.
						if(BigDecimalUtil.transDecimal(invoiceInfo.get("invoiceAmount")).compareTo(BigDecimal.ZERO)<=0) {
							BigDecimal totalAmount = invoiceInfo.getBigDecimal("totalAmount");
							BigDecimal taxAmount = CommonUtils.getJsonValue(invoiceInfo, BigDecimal.class, new String[]{"taxAmount", "totalTaxAmount"});
							BigDecimal invoiceAmount = totalAmount.subtract(taxAmount);
							invoiceInfo.put("invoiceAmount", invoiceAmount);
						}
					}catch (Exception e) {
						logger.error("数电飞机票，设置不含税金额报错, 发票号码："+invoiceInfo.getString("invoiceNo"), e);
					}
				}
				invoiceInfo.put("invoiceType", invoiceType);

				Long tax_org = null;
				String resourcePlugin = "";
				if(null!=businessParam){
					// fileByte is removed before putAll so the raw file is not copied into each
					// invoice; the other business keys overwrite recognized fields of the same
					// name.
					businessParam.remove("fileByte");
					invoiceInfo.putAll(businessParam);
					tax_org = businessParam.getLong("tax_org");
					resourcePlugin = businessParam.getString("resourcePlugin");
				}
				if (!ObjectUtils.isEmpty(tax_org)) {
					invoiceInfo.put("tax_org", tax_org);
				}

				if (StringUtils.isNotEmpty(invoiceInfo.getString("snapshotUrl"))) {
					// The snapshot is downloaded and re-uploaded; the invoice keeps the old URL if
					// this returns nothing.
					snapshotUrl = FileUtils.downLoadAndUpload(invoiceInfo.getString("snapshotUrl"));
				}
				if (StringUtils.isNotEmpty(snapshotUrl)) {
					invoiceInfo.put("snapshotUrl", snapshotUrl);
				}
				logger.info("发票识别查验返回数据："+invoiceInfo);
				ConvertFieldUtil.getStandardInvoice(invoiceInfo);
				if (StringUtils.isEmpty(invoiceInfo.getString("serialNo"))
						|| serialNosSet.add(invoiceInfo.getString("serialNo"))) {
					// Only for the sign_by_expense plugin, a type-specific save service sets the
					// delete flag from the invoice fields.
					if("sign_by_expense".equals(resourcePlugin)){
						InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceInfo.getString("invoiceType"));
						if(invoiceSaveService != null){
							invoiceInfo.put("delete",invoiceSaveService.setInvoiceFiled(invoiceInfo));
						}
					}
					String fileHash = invoiceInfo.getString("fileHash");
					String errcode = invoiceInfo.getString("errcode");
					// Errcode 4999 comes from getCheckFlag when verification was turned off; VAT
					// types then get checkStatus "3".
					if ("4999".equals(errcode) && InvoiceConvertUtils.isVatInvoiceType(invoiceInfo.getLong("invoiceType"))) {
						invoiceInfo.put("checkStatus", "3");
					}
					try {

						Object invoiceDate = invoiceInfo.get("invoiceDate");
						// 检查invoiceDate是否为Long型并且可以进行转换
						if (invoiceDate instanceof Long) {
							Date date = new Date((Long) invoiceDate);

							// 格式化Date对象为字符串
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
							String dateString = formatter.format(date);
							invoiceInfo.put("invoiceDate", dateString);
						}

						invoiceCollectService.saveInvoice(invoiceInfo, fileUrl, fileHash);
						String invoiceUniqueKey = invoiceInfo.getString(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY);
						// The first invoice saved under a key is kept. A later invoice replaces it
						// unless the kept record was saved with SAVEUNCHECK.
						if (StringUtils.isNotEmpty(invoiceUniqueKey)) {
							JSONObject saveResult = saveSuccessResult.get(invoiceUniqueKey);
							if (saveResult == null) {
								saveSuccessResult.put(invoiceUniqueKey, invoiceInfo);
							} else if (!InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK
									.equals(saveResult.get(InvoiceSaveConstant.PARAM_SAVE_METHOD))) {
								saveSuccessResult.put(invoiceUniqueKey, invoiceInfo);
							}
						}
					} catch (Exception e) {
						String errorMsg = ResManager.loadKDString("发票数据保存异常，请联系管理员", "RecognitionCheckService_0", "imc-rim-common", new Object[0]);
						if (e instanceof MsgException) {
							String errorCode = ((MsgException) e).getErrorCode();
							// A repeat-save error carries the existing unique key, which lets the
							// pass below match this invoice to one saved earlier in the batch.
							if(ErrorType.REPEAT_SAVE_INVOICE.getCode().equals(errorCode)){
								repeatSave = true;
								invoiceInfo.put(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY, ((MsgException) e).getData());
							}
							errorMsg = ((MsgException) e).getErrorMsg();
							invoiceInfo.put("errorCode", errorCode);
						}
						invoiceInfo.put("errorMsg", errorMsg);
						mayErrorResult.add(invoiceInfo);
					}
					String isSaleListInvoice = invoiceInfo.getString("isSaleListInvoice");
					Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
					String isDealSaleList = configMap.get("is_dealsalelist");
					// The invoice is linked to its sale-list attachments only when it is flagged
					// as a sale-list invoice and sale-list handling is not turned off.
					if("1".equals(isSaleListInvoice)&& !"0".equals(isDealSaleList)){
						recognitionCheckHelper.dealInvoiceAttachRelation(invoiceInfo);
					}
					logger.info("发票助手本地上传保存发票后的数据："+invoiceInfo);
				}
				handleResult.add(invoiceInfo);
			} catch (Throwable t) {// NOSONAR
				// The failed invoice is reported on its own page when it carries a page number.
				JSONObject failedInvoice = finalResult.getJSONObject(i);
				if (failedInvoice != null && failedInvoice.get("pageNo") != null) {
					failedInvoice.putIfAbsent("errorMsg", ResManager.loadKDString("发票数据保存异常，请联系管理员", "RecognitionCheckService_0", "imc-rim-common", new Object[0]));
					handleResult.add(failedInvoice);
				}
				logger.info("发票入库失败：", t);
			}
		}

		// An invoice rejected as a repeat of another invoice saved in this same batch takes that
		// invoice's serial, ids and save method, and loses its error.
		if (repeatSave) {
			for (int i = 0; i < finalResult.size(); i++) {
				JSONObject invoiceInfo = finalResult.getJSONObject(i);
				String invoiceUniqueKey = invoiceInfo.getString(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY);
				if (StringUtils.isNotEmpty(invoiceUniqueKey)
						&& ErrorType.REPEAT_SAVE_INVOICE.getCode().equals(invoiceInfo.getString("errorCode"))) {
					JSONObject saveResult = saveSuccessResult.get(invoiceUniqueKey);
					if (saveResult != null) {
						invoiceInfo.remove("errorCode");
						invoiceInfo.remove("errorMsg");
						invoiceInfo.put("serialNo",
								saveResult.getString("serialNo"));
						invoiceInfo.put("unCheckId",
								saveResult.getString("unCheckId"));
						invoiceInfo.put("invoice_info",
								saveResult.getString("invoice_info"));
						invoiceInfo.put("mainId", saveResult.getString("mainId"));

						invoiceInfo.put(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY,
								saveResult.getString(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY));
						invoiceInfo.put(InvoiceSaveConstant.PARAM_SAVE_METHOD,
								saveResult.getString(InvoiceSaveConstant.PARAM_SAVE_METHOD));
					}
				}
			}
		}
		if (recognitionListener != null) {
			finallyHandleResult(handleResult, isHandleAttach, attachResult, fileUrl, fileName,
					totalPage, recognitionListener);
		}

	}

	private void finallyHandleResult(JSONArray handleResult, boolean isHandleAttach,
			JSONArray attachResult, String fileUrl, String fileName, int totalPage,
			IRecognitionListener recognitionListener) {

		// Groups the saved and failed invoices by page for one notice per page.
		Map<Integer, List<Object>> handleMap = handleResult.stream()
				.collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
		// 附件未单独通知时，同页附件并入发票结果通知，其余页附件随后单独通知
		Map<Integer, List<Object>> handleAttachMap = Maps.newLinkedHashMap();
		if (!isHandleAttach) {
			handleAttachMap = attachResult.stream()
					.collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
		}
		JSONArray handleAttachArray = new JSONArray();
		for (Map.Entry<Integer, List<Object>> entry : handleMap.entrySet()) {
			int pageNo = entry.getKey();

			JSONArray invoiceArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
			logger.info("handleAttachMap:{}", handleAttachMap);
			if (!handleAttachMap.isEmpty()) {
				logger.info("添加清单到发票结果集通知前端：{}", pageNo);

				// Attachments on the same page as an invoice join that page's notice; attachments
				// on other pages are queued for separate notices afterwards.
				for (Map.Entry<Integer, List<Object>> attachEntry : handleAttachMap.entrySet()) {
					int attachPageNo = attachEntry.getKey();
					if (pageNo == attachPageNo) {
						invoiceArray.addAll(JSONArray.parseArray(JSON.toJSONString(attachEntry.getValue())));
					} else {
						handleAttachArray.addAll(JSONArray.parseArray(JSON.toJSONString(attachEntry.getValue())));
					}
				}
			}

			// Limits the reported page to the total; for example, pageNo 5 with totalPage 3 is
			// sent as page 3.
			pageNo = pageNo > totalPage ? totalPage : pageNo;

			RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage,
					invoiceArray);
			recognitionListener.handle(listener);
		}

		// Queued attachments are grouped again by page and sent after all invoice notices.
		if (!handleAttachArray.isEmpty()) {
			Map<Integer, List<Object>> handleAttach = handleAttachArray.stream()
					.collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
			for (Map.Entry<Integer, List<Object>> entry : handleAttach.entrySet()) {
				int pageNo = entry.getKey();

				JSONArray attachArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
				RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage,
						attachArray);
				recognitionListener.handle(listener);
			}
		}
	}

	/**
	 * 根据businessParam判断是否查验
	 * 
	 * @param businessParam
	 * @return
	 */
	private boolean getCheckFlag(JSONObject businessParam) {
		// Verification defaults to on; only notCheck "1" turns it off.
		boolean isCheck = true;
		if (businessParam != null) {
			isCheck = !"1".equals(businessParam.getString("notCheck"));
		}
		// isCheck can only be false when businessParam is non-null, so the writes below are safe.
		// They stamp the 4999 code and its description, and saveInvoice later copies both into
		// each invoice.
		if (!isCheck) {
			businessParam.put("errcode", "4999");
			businessParam.put("description", CheckContant.getCheckResultDesc("4999"));
		}
		return isCheck;
	}
}
